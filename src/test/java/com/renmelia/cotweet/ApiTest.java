/*
 * Robolectric tests that use the api layer with no activity. Each test calls an Engine method or
 * starts a request object directly, then waits through answer() for the reply tagged with that
 * request's class. The listener files replies by their "$CLASS" value, and answer() removes what
 * it returns, so a test that sends the same request twice, as inbox() does, reads each reply
 * fresh. Every test starts from AppRunner.signedIn() and a new Engine, and most confirm a change
 * by reading it back through a second request.
 */
package com.renmelia.cotweet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.renmelia.cotweet.api.Context;
import com.renmelia.cotweet.api.Engine;
import com.renmelia.cotweet.api.EngineListener;
import com.renmelia.cotweet.api.Member;
import com.renmelia.cotweet.api.Message;
import com.renmelia.cotweet.api.Tag;
import com.renmelia.cotweet.api.Workgroup;
import com.renmelia.cotweet.api.requests.DeltasRequest;
import com.renmelia.cotweet.api.requests.DestroyTweetRequest;
import com.renmelia.cotweet.api.requests.FilterCountsRequest;
import com.renmelia.cotweet.api.requests.LoadUserContextRequest;
import com.renmelia.cotweet.api.requests.MessageRetweetsRequest;
import com.renmelia.cotweet.api.requests.MessagesRequest;
import com.renmelia.cotweet.api.requests.RemoveSearchRequest;
import com.renmelia.cotweet.api.requests.ReportSpamRequest;
import com.renmelia.cotweet.api.requests.SaveSearchRequest;
import com.renmelia.cotweet.api.requests.SavedSearchesRequest;
import com.renmelia.cotweet.api.requests.SearchRequest;
import com.renmelia.cotweet.api.requests.TagMessagesRequest;
import com.renmelia.cotweet.api.requests.TagTweetRequest;
import com.renmelia.cotweet.api.requests.TagsRequest;
import com.renmelia.cotweet.api.requests.TwittererAddNoteRequest;
import com.renmelia.cotweet.api.requests.TwittererConversationsRequest;
import com.renmelia.cotweet.api.requests.TwittererFollowRequest;
import com.renmelia.cotweet.api.requests.TwittererFollowingRequest;
import com.renmelia.cotweet.api.requests.TwittererInfoRequest;
import com.renmelia.cotweet.api.requests.TwittererListsRequest;
import com.renmelia.cotweet.api.requests.TwittererNotesRequest;
import com.renmelia.cotweet.api.requests.TwittererUpdatesRequest;
import com.renmelia.cotweet.api.requests.UploadMediaRequest;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The api package used by a caller with no screen: Engine methods and request classes, signed in. */
@RunWith(RobolectricTestRunner.class)
public class ApiTest {
	/** The caller's listener keeps each answer by the class of the request it answers. */
	private final Map<Object, JSONObject> answers = new HashMap<>();
	/**
	 * Only the latest reply per class is kept; a second reply of the same class before answer()
	 * runs replaces the first.
	 */
	private final EngineListener listener = response -> answers.put(response.opt("$CLASS"), response);
	private AppRunner app;
	private Engine engine;

	@Before
	public void signIn() {
		// Runs before every test, so each one gets a signed-in AppRunner and a new Engine bound to
		// this listener.
		app = AppRunner.signedIn();
		engine = new Engine(listener);
	}

	/** Runs the app until a request of the given class has answered, and takes the answer. */
	private JSONObject answer(Class<?> request) {
		app.until(() -> answers.containsKey(request));
		// Removing the reply lets a later request of the same class wait for its own reply instead
		// of finding this one.
		return answers.remove(request);
	}

	/**
	 * Message ids in the order createMessageList returns them, for membership checks.
	 */
	private static List<Long> ids(JSONObject answer) {
		List<Long> ids = new ArrayList<>();
		for (Message m : Message.createMessageList(answer)) {
			ids.add(m.getId());
		}
		return ids;
	}

	/**
	 * Reloads the inbox on every call, so the ids reflect changes made since the last call.
	 */
	private List<Long> inbox() {
		engine.messages();
		return ids(answer(MessagesRequest.class));
	}

	private List<String> savedSearches() throws JSONException {
		engine.savedSearches();
		JSONArray data = answer(SavedSearchesRequest.class).getJSONArray("data");
		List<String> texts = new ArrayList<>();
		for (int i = 0; i < data.length(); i++) {
			// Each entry wraps its fields in a "saved_search" object; only the query text is kept.
			texts.add(data.getJSONObject(i).getJSONObject("saved_search").getString("text"));
		}
		return texts;
	}

	@Test
	public void destroyTweetDeletesTheMessage() {
		// Checking that 1001 is present first shows that its absence afterwards comes from
		// destroyTweet.
		assertTrue(inbox().contains(1001L));
		engine.destroyTweet(1001, 11, null);
		// The call only queues the request; waiting for its reply makes sure the deletion is done
		// before the inbox is read again.
		answer(DestroyTweetRequest.class);
		assertFalse(inbox().contains(1001L));
	}

	@Test
	public void messageRetweetsListsTheRetweetsOfAMessage() {
		engine.messageRetweets(9000000000001103L);
		// The request uses the long tweet id, but the reply is checked by the short message id.
		assertEquals(List.of(1154L), ids(answer(MessageRetweetsRequest.class)));
	}

	@Test
	public void deltasAndFilterCountsCountWhatTheTimelinesHold() throws JSONException {
		engine.directMessages();
		// DMs are counted from the timeline itself, so both count requests are compared with what
		// it really holds.
		int dms = ids(answer(MessagesRequest.class)).size();
		// Both requests are sent before either is awaited; replies are told apart by "$CLASS", so
		// their arrival order does not matter.
		engine.deltas();
		engine.filterCounts(Context.getCurrentContext().getCurrentWorkgroup().getId(), null);
		// Guards against a pass in which all three counts are zero.
		assertTrue(dms > 0);
		assertEquals(dms, answer(DeltasRequest.class).getJSONObject("data").getInt("dms"));
		assertEquals(dms, answer(FilterCountsRequest.class).getJSONObject("data").getInt("dms"));
	}

	@Test
	public void reportAsSpamTakesTheMessageAndItsSenderOutOfTheInbox() {
		// 1010 has to be there too, so its removal below comes from reporting 1002.
		assertTrue(inbox().containsAll(List.of(1002L, 1010L)));
		engine.reportAsSpam(1002);
		answer(ReportSpamRequest.class);
		List<Long> inbox = inbox();
		assertFalse(inbox.contains(1002L));
		// Reporting one message also takes 1010 out, as the test name says the sender's messages
		// go with it.
		assertFalse(inbox.contains(1010L));
	}

	@Test
	public void conversationsHoldWhatAPersonSaidAndTheRepliesToThem() {
		engine.conversations(505);
		List<Long> ids = ids(answer(TwittererConversationsRequest.class));
		assertTrue(ids.containsAll(List.of(1011L, 1152L)));
		// 1001 must be absent, so conversations are not simply the whole inbox.
		assertFalse(ids.contains(1001L));
	}

	@Test
	public void aTweetFoundBySearchKeepsItsTimeInAnotherZoneAndLanguage() {
		// The defaults are saved and restored in finally, so the changed zone and locale cannot
		// leak into other tests.
		TimeZone zone = TimeZone.getDefault();
		Locale locale = Locale.getDefault();
		// A zone other than UTC and a locale with other month and day names would shift or break a
		// date that is parsed with the defaults.
		TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
		Locale.setDefault(Locale.GERMANY);
		try {
			engine.search(SearchRequest.FOR_TWITTER, "zipper broke", null, 0);
			Message tweet = Message.createMessageList(answer(SearchRequest.class)).get(0);
			// Comparing Instants checks the absolute moment, whatever the default zone is.
			assertEquals(Instant.parse("2024-03-15T17:23:00Z"), tweet.getDate().toInstant());
		} finally {
			TimeZone.setDefault(zone);
			Locale.setDefault(locale);
		}
	}

	@Test
	public void twittererUpdatesAreThePersonsTweets() {
		engine.twittererUpdates(502, 0);
		List<Message> updates = Message.createMessageList(answer(TwittererUpdatesRequest.class));
		// Makes sure the loop below checks at least one message.
		assertFalse(updates.isEmpty());
		for (Message m : updates) {
			assertEquals(502, m.getFrom().getId());
		}
	}

	@Test
	public void twittererListsAreTheListsThePersonIsOn() throws JSONException {
		engine.twittererLists(502);
		JSONArray lists = answer(TwittererListsRequest.class).getJSONArray("data");
		// Person 502 is on exactly one list.
		assertEquals(1, lists.length());
		assertEquals("trail-runners", lists.getJSONObject(0).getString("name"));
	}

	@Test
	public void anAddedNoteShowsInTheNextNotes() throws JSONException {
		engine.twittererNotes(501);
		// The note that already exists is checked first, so the later read is known to return
		// notes at all.
		assertTrue(answer(TwittererNotesRequest.class).getJSONArray("data").toString().contains("prefers DMs"));
		engine.twittererAddNote(501, "Sent a zipper kit");
		answer(TwittererAddNoteRequest.class);
		engine.twittererNotes(501);
		// Read again after the add; the data text must now hold the new note.
		assertTrue(answer(TwittererNotesRequest.class).getJSONArray("data").toString().contains("Sent a zipper kit"));
	}

	@Test
	public void twittererFollowMakesTheChannelFollowThePerson() throws JSONException {
		engine.twittererFollow(503, 11, true);
		answer(TwittererFollowRequest.class);
		engine.twittererFollowing(503);
		JSONArray channels = answer(TwittererFollowingRequest.class).getJSONArray("data");
		// Only the first entry is checked, so channel 11 is expected at index 0, with following
		// set.
		JSONObject help = channels.getJSONObject(0);
		assertEquals(11, help.getLong("channel_id"));
		assertTrue(help.getBoolean("following"));
	}

	@Test
	public void uploadingAFileThatIsGoneAnswersWithTheRefusal() {
		// The file does not exist; the Engine still answers, so the test can wait on it, and the
		// reply carries a statusCode field.
		engine.uploadMedia(new File("gone.jpg"));
		assertTrue(answer(UploadMediaRequest.class).has("statusCode"));
	}

	@Test
	public void twittererInfoRequestFetchesAPersonByScreenName() throws JSONException {
		// A request object can be started directly with a listener and the Context, without going
		// through Engine; its reply still reaches the same listener by class.
		TwittererInfoRequest request = new TwittererInfoRequest(listener, Context.getCurrentContext());
		request.setScreenName("carla_k");
		request.start();
		JSONObject person = answer(TwittererInfoRequest.class);
		// The reply is the person itself, with id and name at the top level.
		assertEquals(503, person.getLong("id"));
		assertEquals("Carla Kim", person.getString("name"));
	}

	@Test
	public void tagTweetRequestTagsTheMessage() {
		TagTweetRequest request = new TagTweetRequest(listener, Context.getCurrentContext());
		// Both ids are set: the record id 1004 that message lists report, and the long tweet id.
		request.setRecordId(1004);
		request.setTweetId(9000000000001004L);
		request.setChannelId(11);
		request.setTagId(5);
		// true applies tag 5, so tagMessages(5) below must then list message 1004.
		request.setTagState(true);
		request.start();
		answer(TagTweetRequest.class);
		engine.tagMessages(5);
		assertTrue(ids(answer(TagMessagesRequest.class)).contains(1004L));
	}

	@Test
	public void saveSearchRequestSavesTheSearch() throws JSONException {
		SaveSearchRequest request = new SaveSearchRequest(listener, Context.getCurrentContext());
		request.setTitle("Stoves");
		request.setQuery("stove");
		request.start();
		answer(SaveSearchRequest.class);
		// savedSearches() returns query texts, so the check uses the query "stove" and not the
		// title.
		assertTrue(savedSearches().contains("stove"));
	}

	@Test
	public void removeSearchRequestRemovesTheSavedSearch() throws JSONException {
		// Both searches exist first, so each removal below is seen on its own.
		assertTrue(savedSearches().containsAll(List.of("boots", "tent")));
		RemoveSearchRequest request = new RemoveSearchRequest(listener, Context.getCurrentContext());
		request.setValue("boots");
		request.start();
		answer(RemoveSearchRequest.class);
		assertFalse(savedSearches().contains("boots"));
		// A new request is built for the second removal, so the value set on the first one is not
		// carried over.
		request = new RemoveSearchRequest(listener, Context.getCurrentContext());
		request.setSearchId(1); // "tent", by its id alone
		request.start();
		answer(RemoveSearchRequest.class);
		assertFalse(savedSearches().contains("tent"));
	}

	@Test
	public void aUserContextWithoutOrganizationsHasNoWorkgroups() throws JSONException {
		Context context = Context.getCurrentContext();
		// A context with only agent_id and no organizations must give null workgroups, not an
		// empty list.
		context.setUserContext(new JSONObject().put("context", new JSONObject().put("agent_id", 7)));
		assertNull(context.getWorkgroups());
	}

	@Test
	public void membersKeptInASetAreFoundAfterTheUserContextReloads() {
		Set<Member> members = new HashSet<>(Context.getCurrentContext().getCurrentWorkgroup().getMembers());
		engine.loadUserContext();
		Context.getCurrentContext().setUserContext(answer(LoadUserContextRequest.class));
		// The set was built before the reload, so this lookup depends on Member's equals and
		// hashCode matching a member from Member.fromId(101) after setUserContext.
		assertTrue(members.contains(Member.fromId(101)));
	}

	@Test
	public void aTagKnownByItsIdAloneMatchesTheTagOfThatId() throws JSONException {
		engine.tags();
		// A Tag built from JSON with only an id; contains relies on Tag equality, so server tag 5,
		// with its name and other fields, must equal it.
		List<Tag> picked = Tag.createTagList(new JSONArray().put(new JSONObject().put("id", 5)));
		List<String> matched = new ArrayList<>();
		for (Tag tag : Tag.createTagList(answer(TagsRequest.class))) {
			if (picked.contains(tag)) {
				matched.add(tag.getName());
			}
		}
		// Only tag 5, named "bug", matches.
		assertEquals(List.of("bug"), matched);
	}

	@Test
	public void aWorkgroupWrittenToAStreamReadsBackWithItsChannels() throws Exception {
		Workgroup workgroup = Context.getCurrentContext().getCurrentWorkgroup();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			// A Java serialization round trip: the copy read back must keep the name and the same
			// number of channels.
			out.writeObject(workgroup);
		}
		Workgroup copy = (Workgroup) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
		assertEquals(workgroup.getName(), copy.getName());
		assertEquals(workgroup.getChannels().size(), copy.getChannels().size());
	}
}
