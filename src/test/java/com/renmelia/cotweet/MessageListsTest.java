/*
 * Robolectric tests of the message lists. They cover inbox paging, comment rows that keep their
 * posts while scrolling, drafts opened in Compose and deleted by long press, searches that are
 * run, refreshed, saved and removed, and the lists and tags tabs opening their message screens.
 * openTab goes through TabsTest.openTabs, and text reads a row's message straight from the
 * adapter.
 */
package com.renmelia.cotweet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.renmelia.cotweet.api.Engine;
import com.renmelia.cotweet.api.Message;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MessageListsTest {

	/**
	 * Reads the message text from the adapter item, not from the row view, so rows that are off
	 * screen work too.
	 */
	private static String text(ListView list, int position) {
		return ((Message) list.getAdapter().getItem(position)).getMessage();
	}

	private static Tabs openTab(AppRunner app, int tab) {
		Tabs tabs = TabsTest.openTabs(app);
		tabs.findViewById(tab).performClick();
		return tabs;
	}

	@Test
	public void theListEndLoadsTheNextPageUntilNoMoreMessages() {
		AppRunner app = AppRunner.signedIn();
		ListView list = app.messageList();
		// The first page holds 20 messages. Selecting its last row, index 19, makes the list fetch
		// the next page, and the count reaches 30.
		assertEquals(20, list.getAdapter().getCount());
		list.setSelection(19);
		app.until(() -> list.getAdapter().getCount() == 30);
		// after a refresh the first page's end loads the next page again
		MessageDetailsTest.refresh(app);
		list.setSelection(19);
		app.until(() -> list.getAdapter().getCount() == 30);
		// Index 29 is the end of a short second page, so asking for more yields the
		// no-more-messages toast instead of rows.
		list.setSelection(29);
		// The expected toast is no_more_messages formatted with the messages string and
		// lowercased, matching how the toast is compared.
		String noMore = String.format(app.current().getString(R.string.no_more_messages), app.current().getString(R.string.messages)).toLowerCase();
		app.until(() -> noMore.equals(ShadowToast.getTextOfLatestToast()));
		// The failed page request leaves the count at 30.
		assertEquals(30, list.getAdapter().getCount());
	}

	/** The Facebook posts that the rows on screen show, one a line. */
	private static String posts(ListView list) {
		StringBuilder posts = new StringBuilder();
		for (int i = 0; i < list.getChildCount(); i++) {
			// Covers only the rows currently laid out (getChildCount), not every adapter item.
			posts.append(((TextView) list.getChildAt(i).findViewById(R.id.fbctx_message)).getText()).append('\n');
		}
		return posts.toString();
	}

	@Test
	public void commentRowsScrolledAwayAndBackShowTheirOwnPosts() {
		AppRunner app = AppRunner.signedIn();
		TabsTest.openTabs(app).findViewById(R.id.inbox_comments).performClick();
		app.waitFor(Messages.class);
		ListView list = app.messageList();
		// Waits until rows exist and none still shows the "Loading..." placeholder, so that shown
		// holds real posts.
		app.until(() -> list.getChildCount() > 0 && !posts(list).contains("Loading..."));
		String shown = posts(list);
		// the rows take comments whose posts are still loading, and come back before those arrive
		for (int i = 0; i < 3; i++) {
			// Scrolls three screen heights down and then three back, so that rows are reused for
			// other comments.
			list.scrollListBy(list.getHeight());
		}
		for (int i = 0; i < 3; i++) {
			list.scrollListBy(-list.getHeight());
		}
		// Leaves time for the post loads that are still pending to finish. Those late answers must
		// not overwrite the rows that came back.
		app.run(2000);
		assertEquals(shown, posts(list));
	}

	@Test
	public void aDraftOpensInComposeAndALongPressDeletesIt() {
		AppRunner app = AppRunner.signedIn();
		// more drafts than a page
		for (int i = 0; i < 20; i++) {
			// The one-element array lets the callback lambda set a flag. Each save is awaited
			// before the next one starts.
			boolean[] saved = new boolean[1];
			new Engine(response -> saved[0] = true).saveDraft(0, "Spare draft " + i, 11, null);
			app.until(() -> saved[0]);
		}
		TabsTest.openTabs(app).findViewById(R.id.inbox_draft_messages).performClick();
		app.waitFor(Messages.class);
		ListView drafts = app.messageList();
		int count = drafts.getAdapter().getCount();
		String draft = text(drafts, 0);
		app.tap(drafts, 0);
		Compose compose = app.waitFor(Compose.class);
		assertEquals(draft, ((EditText) compose.findViewById(R.id.compose_editor)).getText().toString());
		compose.finish();
		app.waitFor(Messages.class);
		// Selecting the last row loads more drafts, which shows there is a second page.
		drafts.setSelection(count - 1);
		app.until(() -> drafts.getAdapter().getCount() > count);

		// the list reloads from its first page
		drafts.getOnItemLongClickListener().onItemLongClick(drafts, drafts.getChildAt(0), 0, 0);
		// Confirms the delete dialog through its positive button.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// After the delete the list shows one page again. None of its rows may carry the deleted
		// draft's text.
		app.until(() -> drafts.getAdapter().getCount() == count);
		for (int i = 0; i < drafts.getAdapter().getCount(); i++) {
			assertTrue(!draft.equals(text(drafts, i)));
		}
	}

	@Test
	public void aQueryListsMatchesAndIsSavedThenRemoved() throws Exception {
		AppRunner app = AppRunner.signedIn();
		Tabs tabs = openTab(app, R.id.tab_search);
		ListView searches = (ListView) tabs.findViewById(R.id.searches_list);
		// Saved searches load after the tab opens, so the count is taken only once it is non-zero.
		app.until(() -> searches.getAdapter().getCount() > 0);
		int saved = searches.getAdapter().getCount();
		EditText search = (EditText) tabs.findViewById(R.id.search);
		search.setText("boots");
		// Enter in the search field starts the search, with no button, and opens SavedSearchList.
		search.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		app.waitFor(SavedSearchList.class);
		ListView results = app.messageList();
		int found = results.getAdapter().getCount();
		// Refresh reloads the first page
		shadowOf(app.current()).clickMenuItem(R.id.refresh);
		app.run(1000);
		// A refresh must return the same first page, and every result must contain "boots" in any
		// letter case.
		assertEquals(found, results.getAdapter().getCount());
		for (int i = 0; i < results.getAdapter().getCount(); i++) {
			assertTrue(text(results, i).toLowerCase().contains("boots"));
		}
		app.current().findViewById(R.id.save_button).performClick();
		String savedToast = app.current().getString(R.string.saved);
		app.until(() -> savedToast.equals(ShadowToast.getTextOfLatestToast()));
		app.current().findViewById(R.id.back_button).performClick();
		app.waitFor(Tabs.class);
		// Saving and going back adds exactly one entry to the saved-searches list on Tabs.
		app.until(() -> searches.getAdapter().getCount() == saved + 1);

		// Starts at the old count, the index a new last row would have, in case no row matches.
		// The last row with the text "boots" wins.
		int added = saved;
		for (int i = 0; i < searches.getAdapter().getCount(); i++) {
			if ("boots".equals(((JSONObject) searches.getAdapter().getItem(i)).optString("text"))) {
				added = i;
			}
		}
		app.tap(searches, added);
		// Deleting from the saved-search screen returns to Tabs, and the list shrinks back to its
		// original count.
		app.waitFor(SavedSearchList.class).findViewById(R.id.delete_button).performClick();
		app.waitFor(Tabs.class);
		app.until(() -> searches.getAdapter().getCount() == saved);
	}

	@Test
	public void aRefreshedSearchPagesAgainAtItsEnd() {
		AppRunner app = AppRunner.signedIn();
		EditText search = (EditText) openTab(app, R.id.tab_search).findViewById(R.id.search);
		search.setText("the");
		search.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		app.waitFor(SavedSearchList.class);
		ListView results = app.messageList();
		int first = results.getAdapter().getCount();
		results.setSelection(first - 1);
		// The results must grow past the first page both before and after a refresh, so paging
		// still works after the reload.
		app.until(() -> results.getAdapter().getCount() > first);
		shadowOf(app.current()).clickMenuItem(R.id.refresh);
		app.run(1000);
		results.setSelection(results.getAdapter().getCount() - 1);
		app.until(() -> results.getAdapter().getCount() > first);
	}

	@Test
	public void aListOpensListResultsWithItsMessages() throws Exception {
		AppRunner app = AppRunner.signedIn();
		LinearLayout lists = (LinearLayout) openTab(app, R.id.tab_lists).findViewById(R.id.lists_list);
		app.until(() -> lists.getChildCount() > 1);
		// The ListView of lists is expected at child index 1, which is why the wait needs more
		// than one child.
		ListView group = (ListView) lists.getChildAt(1);
		JSONObject first = (JSONObject) group.getAdapter().getItem(0);
		app.tap(group, 0);
		ListResults results = app.waitFor(ListResults.class);
		app.messageList();
		assertEquals(first.getString("name"), ((TextView) results.findViewById(R.id.title)).getText().toString());
	}

	@Test
	public void aTagOpensTagListWithTheMessagesThatCarryIt() throws Exception {
		AppRunner app = AppRunner.signedIn();
		ListView tags = (ListView) openTab(app, R.id.tab_tags).findViewById(R.id.tags_list);
		app.until(() -> tags.getAdapter().getCount() > 0);
		String tag = ((JSONObject) tags.getAdapter().getItem(0)).getString("name");
		app.tap(tags, 0);
		app.waitFor(TagList.class);
		ListView list = app.messageList();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Looks for the tag name wrapped in quotes inside the JSON text of the tags array. A
			// tag "sale" therefore does not match a message tagged only "sales".
			assertTrue(((Message) list.getAdapter().getItem(i)).getJSONObject().getJSONArray("tags").toString().contains("\"" + tag + "\""));
		}
	}
}
