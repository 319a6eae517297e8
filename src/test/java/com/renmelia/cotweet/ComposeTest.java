/*
 * Tests replies and the Compose screen end to end against the server started by AppRunner, signed
 * in as the seed account. Each test drives the app through its screens with AppRunner. It then
 * checks the outcome on the server by fetching timelines through a separate Engine, whose answers
 * arrive while AppRunner keeps the app running. The only shared state is Gallery.path, which a
 * test sets before registering one of the picture providers its picker result points to.
 */
package com.renmelia.cotweet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.renmelia.cotweet.api.Engine;
import com.renmelia.cotweet.api.Message;
import com.renmelia.cotweet.api.requests.MessagesRequest;
import com.renmelia.cotweet.api.util.BitlyHelper;
import com.renmelia.cotweet.api.util.DateHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;
import java.util.List;
import java.util.function.Consumer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Replying from a message (J15) and writing in Compose (J19), signed in as the seed account. */
@RunWith(RobolectricTestRunner.class)
public class ComposeTest {

	private static String editorText(Compose compose) {
		// The editor's current text, including any text the screen prefilled.
		return ((EditText) compose.findViewById(R.id.compose_editor)).getText().toString();
	}

	/**
	 * Linear search by message id, so the row is found wherever sorting put it; fails the test if
	 * the id is absent.
	 */
	private static int positionOf(ListView list, long id) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (((Message) list.getAdapter().getItem(i)).getId() == id) {
				return i;
			}
		}
		throw new AssertionError("message " + id + " is not listed");
	}

	/** Opens MessageDetails for a message of the list on top. */
	private static MessageDetails openMessage(AppRunner app, long id) {
		ListView list = (ListView) app.current().findViewById(R.id.message_list);
		// Waits for rows first; a row can only be tapped once the adapter has items.
		app.until(() -> list.getAdapter().getCount() > 0);
		app.tap(list, positionOf(list, id));
		return app.waitFor(MessageDetails.class);
	}

	/** Picks a menu item of MessageDetails and takes the Compose it opens. */
	private static Compose menu(AppRunner app, int item) {
		// Waits for MessageDetails first, so this works right after cancel() while Compose is
		// still finishing.
		shadowOf(app.waitFor(MessageDetails.class)).clickMenuItem(item);
		return app.waitFor(Compose.class);
	}

	private static void cancel(AppRunner app) {
		app.current().findViewById(R.id.compose_cancel).performClick();
		// Cancelling finishes Compose, and the runner pops back to the MessageDetails that opened
		// it.
		app.waitFor(MessageDetails.class);
	}

	/** Opens Compose from the inbox and chooses the Twitter channel of the workgroup. */
	private static Compose compose(AppRunner app) {
		app.current().findViewById(R.id.compose_button).performClick();
		// The same Compose instance stays below the chooser and gets its result, so the reference
		// taken here remains valid after the chooser closes.
		Compose compose = app.waitFor(Compose.class);
		compose.findViewById(R.id.compose_channel_chooser).performClick();
		// Row 0 is the channel that the label check below expects.
		app.tap((ListView) app.waitFor(ChannelChooser.class).findViewById(R.id.channels_list), 0);
		app.waitFor(Compose.class);
		assertEquals("@larchmere_help", ((TextView) compose.findViewById(R.id.compose_channel)).getText().toString());
		return compose;
	}

	private static void publish(Compose compose, String text) {
		((EditText) compose.findViewById(R.id.compose_editor)).setText(text);
		compose.findViewById(R.id.compose_publish).performClick();
	}

	/** A timeline as the app's next answer gives it. */
	private static List<Message> timeline(AppRunner app, Consumer<Engine> call) {
		// One-slot array so the lambda can store the answer.
		JSONObject[] answer = new JSONObject[1];
		call.accept(new Engine(response -> answer[0] = response));
		// Any answer may land in the slot; waiting continues until the latest is a MessagesRequest
		// result, checked by comparing its "$CLASS" with MessagesRequest.class.
		app.until(() -> answer[0] != null && answer[0].opt("$CLASS") == MessagesRequest.class);
		return Message.createMessageList(answer[0]);
	}

	private static Message find(List<Message> messages, String text) {
		for (Message m : messages) {
			// Prefix match: a text that was later extended still matches its original opening.
			// Returns null when nothing matches.
			if (m.getMessage().startsWith(text)) {
				return m;
			}
		}
		return null;
	}

	@Test
	public void replyReplyToAllRetweetQuoteAndDirectMessageReplyOpenComposeFilledIn() {
		// Message 1001 is opened once, and cancel() between checks returns to its details, so each
		// menu item is tried on the same message.
		AppRunner app = AppRunner.signedIn();
		openMessage(app, 1001);
		String text = "@larchmere_help my tent zipper broke on day two of the trip. Can you help? #gear";
		Compose reply = menu(app, R.id.reply);
		assertEquals("@alice_hikes ", editorText(reply));
		// The counter shows 140 minus the text length: 140 − 13 prefilled characters = 127.
		assertEquals("127", ((TextView) reply.findViewById(R.id.compose_message_length)).getText().toString());
		cancel(app);
		assertEquals("@alice_hikes @larchmere_help ", editorText(menu(app, R.id.reply_to_all)));
		cancel(app);
		assertEquals(text + " via @alice_hikes", editorText(menu(app, R.id.retweet)));
		cancel(app);
		assertEquals(text + " /via @alice_hikes", editorText(menu(app, R.id.quote)));
		cancel(app);

		app.current().findViewById(R.id.back_button).performClick();
		app.waitFor(Messages.class);
		// Switches the inbox to the direct messages tab, where message 1015 is listed.
		TabsTest.openTabs(app).findViewById(R.id.inbox_direct_messages).performClick();
		app.waitFor(Messages.class);
		openMessage(app, 1015);
		Compose dm = menu(app, R.id.reply);
		// A direct-message reply starts with "d " and the sender's name, and keeps the channel
		// chosen for it.
		assertEquals("d alice_hikes ", editorText(dm));
		assertEquals("@larchmere_help", ((TextView) dm.findViewById(R.id.compose_channel)).getText().toString());
	}

	@Test
	public void publishingToAChosenChannelPutsTheMessageOnSent() throws Exception {
		AppRunner app = AppRunner.signedIn();
		publish(compose(app), "New trail maps are in the stores");
		app.waitFor(Messages.class);
		// Found on the sent timeline, fetched from the server rather than the screen.
		Message sent = find(timeline(app, Engine::sent), "New trail maps are in the stores");
		assertNotNull(sent);
		assertEquals(11, sent.getChannelId());

		// "d <name> " makes a direct message to that person, on no public timeline
		publish(compose(app), "d carla_k Your poles ship today");
		app.waitFor(Messages.class);
		Message dm = find(timeline(app, Engine::sent), "d carla_k Your poles ship today");
		assertEquals(3, dm.getMessageType());
		assertEquals(503, dm.getJSONObject().getJSONObject("to_twitterer").getLong("id"));
		JSONObject[] found = new JSONObject[1];
		new Engine(response -> found[0] = response).search("poles ship today");
		// Waits for any answer to the search; an empty statuses array means the direct message is
		// on no public timeline.
		app.until(() -> found[0] != null);
		assertEquals(0, found[0].getJSONArray("statuses").length());
	}

	/** Taps Schedule and picks 4 July 2030; returns the time picker that follows. */
	private static TimePickerDialog pickDate(AppRunner app, Compose compose) {
		compose.findViewById(R.id.compose_tool_schedule).performClick();
		// The date picker is the most recent dialog right after the tap.
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		date.updateDate(2030, Calendar.JULY, 4);
		date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The time picker appears only after the date is confirmed.
		app.until(() -> ShadowDialog.getLatestDialog() instanceof TimePickerDialog);
		return (TimePickerDialog) ShadowDialog.getLatestDialog();
	}

	@Test
	public void aScheduledMessageGoesOnScheduledForThePickedDateAndTime() {
		AppRunner app = AppRunner.signedIn();
		Compose compose = compose(app);
		TimePickerDialog time = pickDate(app, compose);
		time.updateTime(9, 5);
		time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		String schedule = compose.getString(R.string.schedule);
		// The publish button reads as Schedule once a time has been picked; publishing before then
		// would send straight away.
		app.until(() -> schedule.equals(((TextView) compose.findViewById(R.id.compose_publish)).getText().toString()));
		publish(compose, "Independence Day hours");
		app.waitFor(Messages.class);

		Message scheduled = find(timeline(app, Engine::scheduled), "Independence Day hours");
		Calendar picked = Calendar.getInstance();
		// clear() zeroes seconds and milliseconds, so the expected time compares exactly with the
		// parsed date.
		picked.clear();
		picked.set(2030, Calendar.JULY, 4, 9, 5);
		assertEquals(picked.getTime(), DateHelper.parseDate(scheduled.getScheduledDate()));
		// A scheduled message must not also show up as sent.
		assertNull(find(timeline(app, Engine::sent), "Independence Day hours"));
	}

	@Test
	public void aDateWhoseTimeIsCancelledSchedulesNothing() {
		AppRunner app = AppRunner.signedIn();
		Compose compose = compose(app);
		TimePickerDialog time = pickDate(app, compose);
		// Cancelling the time discards the picked date, so the publish below is sent at once.
		time.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		app.until(() -> !time.isShowing());
		publish(compose, "Store open late tonight");
		app.waitFor(Messages.class);
		assertNotNull(find(timeline(app, Engine::sent), "Store open late tonight"));
	}

	@Test
	public void aChosenApproverGetsTheMessageInTheApprovalQueue() {
		AppRunner app = AppRunner.signedIn();
		Compose compose = compose(app);
		compose.findViewById(R.id.compose_approver_chooser).performClick();
		ListView approvers = (ListView) app.waitFor(ApproverChooser.class).findViewById(R.id.approver_list);
		// Waits for all four approvers to load before tapping the last one, index 3.
		app.until(() -> approvers.getAdapter().getCount() == 4);
		app.tap(approvers, 3);
		app.waitFor(Compose.class);
		assertEquals("Priya Raman", ((TextView) compose.findViewById(R.id.compose_approver)).getText().toString());
		// Choosing an approver changes the publish button to the approval label.
		assertEquals(compose.getString(R.string.approval), ((TextView) compose.findViewById(R.id.compose_publish)).getText().toString());
		publish(compose, "Trail team meetup on Friday");
		app.waitFor(Messages.class);

		// waitingForOther lists messages waiting for someone else's approval; that entry names the
		// chosen approver.
		Message waiting = find(timeline(app, e -> e.waitingForOther(null)), "Trail team meetup on Friday");
		assertEquals("Priya Raman", waiting.getApprovalItem().optString("approver"));
		assertNull(find(timeline(app, Engine::sent), "Trail team meetup on Friday"));
	}

	@Test
	public void aChooserBroughtBackBeforeAnyWorkgroupIsLoadedListsNothing() {
		// as the system starts it again after the app's process ended
		AppRunner.useStandIn();
		// Each launch builds a separate runner, with no workgroup ever loaded.
		ListView channels = (ListView) AppRunner.launch(ChannelChooser.class).current().findViewById(R.id.channels_list);
		assertEquals(0, channels.getAdapter().getCount());
		ListView approvers = (ListView) AppRunner.launch(ApproverChooser.class).current().findViewById(R.id.approver_list);
		assertEquals(0, approvers.getAdapter().getCount());
	}

	@Test
	public void anApprovalMessageEditedAndApprovedLeavesTheQueueAndShowsOnSent() {
		AppRunner app = AppRunner.signedIn();
		TabsTest.openTabs(app).findViewById(R.id.inbox_approvals).performClick();
		app.waitFor(Messages.class);
		Message waiting = (Message) app.messageList().getAdapter().getItem(0);
		openMessage(app, waiting.getId());
		// Opening the approval message through the compose menu item edits it in place rather than
		// starting a new message.
		Compose compose = menu(app, R.id.compose);
		compose.findViewById(R.id.compose_approver_chooser).performClick();
		app.tap((ListView) app.waitFor(ApproverChooser.class).findViewById(R.id.approver_list), 0);
		app.waitFor(Compose.class);
		publish(compose, waiting.getMessage() + ", edited");
		// Waits only until Compose has left the top, without assuming which activity follows.
		app.until(() -> !(app.current() instanceof Compose));

		// The edited text begins with the original, so the prefix search would still find the
		// message if it remained in the queue.
		assertNull(find(timeline(app, e -> e.approvals(null)), waiting.getMessage()));
		// Same id on sent: the approved message is the edited queue entry, not a new one.
		assertEquals(waiting.getId(), find(timeline(app, Engine::sent), waiting.getMessage() + ", edited").getId());
	}

	@Test
	public void aSavedDraftIsListedAndSendingItMovesItToSent() {
		AppRunner app = AppRunner.signedIn();
		Compose compose = compose(app);
		((EditText) compose.findViewById(R.id.compose_editor)).setText("Half-written note about boots");
		// Saving closes Compose and returns to the inbox.
		compose.findViewById(R.id.compose_tool_save).performClick();
		app.waitFor(Messages.class);

		TabsTest.openTabs(app).findViewById(R.id.inbox_draft_messages).performClick();
		app.waitFor(Messages.class);
		// The id comes from the server, since the list row is matched by id, not text.
		long id = find(timeline(app, e -> e.drafts(null)), "Half-written note about boots").getId();
		ListView drafts = (ListView) app.current().findViewById(R.id.message_list);
		app.until(() -> drafts.getAdapter().getCount() > 0);
		app.tap(drafts, positionOf(drafts, id));
		Compose draft = app.waitFor(Compose.class);
		assertEquals("Half-written note about boots", editorText(draft));
		publish(draft, "Half-written note about boots, now done");
		app.waitFor(Messages.class);

		// The prefix also matches the finished text, so null means the draft is gone in either
		// form.
		assertNull(find(timeline(app, e -> e.drafts(null)), "Half-written note about boots"));
		// Sending a draft keeps its id.
		assertEquals(id, find(timeline(app, Engine::sent), "Half-written note about boots, now done").getId());
	}

	@Test
	public void aDraftDeletedMeanwhileIsNotTakenForSent() {
		AppRunner app = AppRunner.signedIn();
		TabsTest.openTabs(app).findViewById(R.id.inbox_draft_messages).performClick();
		app.waitFor(Messages.class);
		Message draft = (Message) app.messageList().getAdapter().getItem(0);
		app.tap(app.messageList(), 0);
		Compose compose = app.waitFor(Compose.class);
		// a teammate deletes the draft before it is sent
		boolean[] removed = new boolean[1];
		// A separate Engine deletes the draft on the server; any answer counts as done.
		new Engine(response -> removed[0] = true).removeDraft(draft.getId());
		app.until(() -> removed[0]);
		publish(compose, draft.getMessage());
		String error = compose.getString(R.string.error_title);
		// Waits for an alert whose title is the error string.
		app.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& error.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
		// After the error, Compose stays on top, unfinished, with the text kept.
		assertTrue(app.current() == compose && !compose.isFinishing());
		assertEquals(draft.getMessage(), editorText(compose));
	}

	@Test
	public void aFacebookCommentShowsAmongThePostsResponses() {
		AppRunner app = AppRunner.signedIn();
		MessageDetails post = openMessage(app, 1019);
		Compose compose = menu(app, R.id.reply);
		// A reply to this post goes out on the channel the post came from.
		assertEquals("@LarchmereOutfitters", ((TextView) compose.findViewById(R.id.compose_channel)).getText().toString());
		publish(compose, "Yes, wide sizes arrive in April");
		// Publishing returns to the same MessageDetails instance, which then shows the new
		// response.
		assertTrue(post == app.waitFor(MessageDetails.class));
		app.until(() -> app.visibleText().contains("Yes, wide sizes arrive in April"));
		// The sent row records the post it answers.
		assertEquals(1019, find(timeline(app, Engine::sent), "Yes, wide sizes arrive in April").getJSONObject().optLong("reply_to_row_id"));
	}

	@Test
	public void geoTagSendsTheLocationFix() throws Exception {
		AppRunner app = AppRunner.signedIn();
		Compose compose = compose(app);
		LocationManager lm = (LocationManager) compose.getSystemService(android.content.Context.LOCATION_SERVICE);
		// Both providers get the same fix, so the test holds whichever one the app asks.
		for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
			Location fix = new Location(provider);
			fix.setLatitude(45.523);
			fix.setLongitude(-122.676);
			fix.setTime(System.currentTimeMillis());
			shadowOf(lm).setProviderEnabled(provider, true);
			shadowOf(lm).setLastKnownLocation(provider, fix);
		}
		compose.findViewById(R.id.compose_tool_geo).performClick();
		publish(compose, "Greetings from the Portland store");
		app.waitFor(Messages.class);

		JSONObject sent = find(timeline(app, Engine::sent), "Greetings from the Portland store").getJSONObject();
		// Delta 0: the exact coordinates must arrive.
		assertEquals(45.523, sent.getDouble("lat"), 0);
		assertEquals(-122.676, sent.getDouble("long"), 0);
	}

	/** Writes a small picture as a picker's app holds it, and returns its path. */
	private static String picture() throws Exception {
		File picture = File.createTempFile("picked", ".png");
		try (FileOutputStream out = new FileOutputStream(picture)) {
			// An 8×8 PNG is enough for a picker to return.
			Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return picture.getPath();
	}

	@Test
	public void aPickedPictureIsUploadedAndItsLinkSent() throws Exception {
		AppRunner app = AppRunner.signedIn();
		Compose compose = compose(app);
		// Set before the provider is built; the same static path serves every query and openFile
		// call.
		Gallery.path = picture();
		// Registered under the media authority, so the content URI below resolves to Gallery.
		Robolectric.buildContentProvider(Gallery.class).create(MediaStore.AUTHORITY);
		Uri uri = Uri.parse("content://media/external/images/media/42");

		compose.findViewById(R.id.compose_tool_media).performClick();
		// Read right after the tap: a step would take this chooser intent off the queue and drop
		// it, since it names no component.
		Intent picker = shadowOf(compose).getNextStartedActivityForResult().intent;
		// The started intent is a chooser wrapping a GET_CONTENT request.
		assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) picker.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
		// Delivers the picked picture as if the picker had returned it.
		shadowOf(compose).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri));
		// 140 − 12 ("Our new tent") − 24 for the attachment's link = 104.
		String left = Integer.toString(140 - "Our new tent".length() - 24);
		TextView length = (TextView) compose.findViewById(R.id.compose_message_length);
		((EditText) compose.findViewById(R.id.compose_editor)).setText("Our new tent");
		app.until(() -> left.equals(length.getText().toString()));
		publish(compose, "Our new tent");
		app.waitFor(Messages.class);

		Message sent = find(timeline(app, Engine::sent), "Our new tent");
		String link = sent.getJSONObject().getJSONObject("twitter").getJSONObject("attachment").getString("url");
		// The uploaded picture's link is appended to the message text after a space.
		assertEquals("Our new tent " + link, sent.getMessage());
		// The link must serve the uploaded picture's bytes as a JPEG.
		HttpURLConnection c = (HttpURLConnection) new URL(link).openConnection();
		try (InputStream in = c.getInputStream()) {
			assertEquals("image/jpeg", c.getContentType());
			assertTrue(in.readAllBytes().length > 0);
		}
	}

	@Test
	public void aPicturePickedFromAnotherAppIsUploaded() throws Exception {
		AppRunner app = AppRunner.signedIn();
		Compose compose = compose(app);
		Gallery.path = picture();
		// Files returns no cursor, so the app can only read the picture through openFile.
		Robolectric.buildContentProvider(Files.class).create("com.example.files");

		compose.findViewById(R.id.compose_tool_media).performClick();
		Intent picker = shadowOf(compose).getNextStartedActivityForResult().intent;
		shadowOf(compose).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://com.example.files/picked.png")));
		// the attachment's link is counted once the upload is done
		TextView length = (TextView) compose.findViewById(R.id.compose_message_length);
		// With an empty editor, the counter shows 140 − 24 = 116 once the upload is done.
		app.until(() -> Integer.toString(140 - 24).equals(length.getText().toString()));
	}

	/** The system's picture store as far as a picker's answer needs it: the file behind a Uri and its bytes. */
	public static class Gallery extends ContentProvider {
		/**
		 * Static because the provider is built by Robolectric, not by the test; a test sets it
		 * before building.
		 */
		static String path;

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// One row with the picture's file path in the DATA column, whatever the URI or
			// projection.
			MatrixCursor row = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
			row.addRow(new Object[] { path });
			return row;
		}

		@Override
		public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
			// Read-only access to the file at the path, whatever the URI.
			return ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.MODE_READ_ONLY);
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(Uri uri) {
			// Always PNG, matching the file picture() writes.
			return "image/png";
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/** Another app's files: it serves the picture but has no file path to give. */
	public static class Files extends Gallery {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// No cursor means no file path, leaving openFile as the only way in.
			return null;
		}
	}

	@Test
	public void shrinkReplacesTheLinksWithShortOnes() throws Exception {
		AppRunner app = AppRunner.signedIn();
		Compose compose = compose(app);
		String returns = "http://www.larchmere.example/returns";
		String sizes = "http://www.larchmere.example/sizes";
		((EditText) compose.findViewById(R.id.compose_editor)).setText("Returns " + returns + " and sizes " + sizes);
		compose.findViewById(R.id.compose_tool_shrink).performClick();
		// Split on single spaces: 0 is "Returns", 1 the first link, 2 "and", 3 "sizes", 4 the
		// second link.
		String[] words = editorText(compose).split(" ");
		assertEquals("Returns", words[0]);
		assertEquals("sizes", words[3]);
		assertTrue(words[1].startsWith("http://api.bit.ly/") && words[4].startsWith("http://api.bit.ly/"));
		// Expanding each short link gives back the original, in the order written.
		assertEquals(returns, new BitlyHelper().expandUrl(words[1]));
		assertEquals(sizes, new BitlyHelper().expandUrl(words[4]));
		// the counter shows the characters left
		assertEquals(Integer.toString(140 - editorText(compose).length()), ((TextView) compose.findViewById(R.id.compose_message_length)).getText().toString());
	}
}
