/*
 * Tags messages through the Tags screen, opened from a message's details screen. It checks the
 * result three ways: the details screen's tag line, the message read back after a refresh, and the
 * tag's own timeline under the Tabs screen's Tags tab. The helpers open, position, tags and
 * refresh come from MessageDetailsTest.
 */
package com.renmelia.cotweet;

import static com.renmelia.cotweet.MessageDetailsTest.open;
import static com.renmelia.cotweet.MessageDetailsTest.position;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.renmelia.cotweet.api.Message;
import com.renmelia.cotweet.api.Tag;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TagsTest {

	/** Opens Tags from the details screen and waits for the tags to load. */
	private static ListView openTags(AppRunner app, MessageDetails details) {
		details.findViewById(R.id.tag_button).performClick();
		ListView tags = (ListView) app.waitFor(Tags.class).findViewById(R.id.tags_list);
		// Five rows are expected once the tags have loaded; returning earlier would let tap miss
		// rows.
		app.until(() -> tags.getChildCount() == 5);
		return tags;
	}

	/**
	 * Rows may hold Tag objects or raw JSON objects with a name field, and every matching row is
	 * clicked, not only the first. getChildAt(i) treats the row's position as its child index, so
	 * every row must be drawn, which openTags ensures.
	 */
	private static void tap(ListView tags, String name) {
		for (int i = 0; i < tags.getCount(); i++) {
			Object item = tags.getItemAtPosition(i);
			if (name.equals(item instanceof Tag ? ((Tag) item).getName() : ((JSONObject) item).optString("name"))) {
				tags.performItemClick(tags.getChildAt(i), i, tags.getItemIdAtPosition(i));
			}
		}
	}

	@Test
	public void checkingATagTagsTheMessageAndUncheckingUntagsIt() {
		AppRunner app = AppRunner.signedIn();
		ListView inbox = app.messageList();
		MessageDetails details = open(app, inbox, position(inbox, 1002));
		// Message 1002 starts with only the sales lead tag, so the second tap below unchecks it.
		assertEquals("sales lead;", MessageDetailsTest.tags(details));
		ListView tags = openTags(app, details);
		tap(tags, "urgent");
		tap(tags, "sales lead");
		app.current().findViewById(R.id.done_button).performClick();
		app.until(() -> app.current() == details);
		assertEquals("urgent;", MessageDetailsTest.tags(details));

		details.findViewById(R.id.back_button).performClick();
		app.waitFor(Messages.class);
		// The refresh reads the message again from the server, so a single urgent tag proves the
		// change was saved there and not only shown.
		MessageDetailsTest.refresh(app);
		List<Tag> now = ((Message) inbox.getAdapter().getItem(position(inbox, 1002))).getTags();
		assertEquals(1, now.size());
		assertEquals("urgent", now.get(0).getName());
	}

	@Test
	public void aMessageWithNoChannelAsksForOneAndIsTaggedThere() {
		AppRunner app = AppRunner.signedIn();
		Tabs tabs = TabsTest.openTabs(app);
		tabs.findViewById(R.id.tab_search).performClick();
		ListView searches = (ListView) tabs.findViewById(R.id.searches_list);
		app.until(() -> searches.getChildCount() > 0);
		app.tap(searches, 0);
		app.waitFor(SavedSearchList.class);
		ListView results = app.messageList();
		String text = ((Message) results.getAdapter().getItem(0)).getMessage();
		MessageDetails details = open(app, results, 0);
		ListView tags = openTags(app, details);
		Tags screen = (Tags) app.current();
		// The message has no channel, so Tags asks for one and offers @larchmere_help.
		assertEquals(View.VISIBLE, screen.findViewById(R.id.tags_channel_chooser).getVisibility());
		assertEquals("@larchmere_help", ((TextView) screen.findViewById(R.id.tags_channel)).getText().toString());
		tap(tags, "returns");
		screen.findViewById(R.id.done_button).performClick();
		app.waitFor(MessageDetails.class).findViewById(R.id.back_button).performClick();
		app.waitFor(SavedSearchList.class).findViewById(R.id.back_button).performClick();
		app.waitFor(Tabs.class).findViewById(R.id.tab_tags).performClick();
		ListView tagRows = (ListView) tabs.findViewById(R.id.tags_list);
		app.until(() -> tagRows.getChildCount() == 5);
		tap(tagRows, "returns");
		app.waitFor(TagList.class);
		ListView returns = app.messageList();
		boolean found = false;
		for (int i = 0; i < returns.getAdapter().getCount(); i++) {
			// Matches by text, so any one row with the same text passes.
			found |= ((Message) returns.getAdapter().getItem(i)).getMessage().equals(text);
		}
		assertTrue(found);
	}
}
