/*
 * Robolectric tests of MessageDetails, which is reached by tapping an inbox row. The tests cover
 * paging through the list, opening responses and replied-to messages, assigning with a note,
 * archiving and deleting. The static helpers locate rows by message id and read the title, the
 * WebView HTML and the tag cloud. Later tests rely on those helpers. TabsTest.openTabs is used to
 * switch to the approvals queue.
 */
package com.renmelia.cotweet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.renmelia.cotweet.api.Member;
import com.renmelia.cotweet.api.Message;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MessageDetailsTest {

	/**
	 * Scans the adapter in order and returns the index of the first Message whose id matches. When
	 * no row has the id it returns -1, which the tests use to assert that a message is gone.
	 */
	static int position(ListView list, long id) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (((Message) list.getAdapter().getItem(i)).getId() == id) {
				return i;
			}
		}
		return -1;
	}

	/** Taps the row of the list on screen and waits for the details screen it opens. */
	static MessageDetails open(AppRunner app, ListView list, int position) {
		app.tap(list, position);
		return app.waitFor(MessageDetails.class);
	}

	/** Waits for a details screen other than the given one to come up. */
	static MessageDetails next(AppRunner app, MessageDetails from) {
		// The old screen is also a MessageDetails, so waiting on the class alone could return it
		// at once. The screen is accepted only when it is a different instance.
		app.until(() -> app.current() != from && app.current() instanceof MessageDetails);
		return app.waitFor(MessageDetails.class);
	}

	static String text(MessageDetails details, int id) {
		return ((TextView) details.findViewById(id)).getText().toString();
	}

	static String html(MessageDetails details) {
		// Reads, through the shadow, the data last passed to loadDataWithBaseURL on the message
		// WebView, so it reflects the most recently loaded message.
		return shadowOf((WebView) details.findViewById(R.id.message)).getLastLoadDataWithBaseURL().data;
	}

	static String tags(MessageDetails details) {
		ViewGroup cloud = (ViewGroup) details.findViewById(R.id.tag_cloud);
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < cloud.getChildCount(); i++) {
			// Each tag is followed by ';'. One tag named urgent gives "urgent;", and an empty
			// cloud gives "".
			s.append(((TextView) cloud.getChildAt(i)).getText()).append(';');
		}
		return s.toString();
	}

	/** Refreshes the list on screen from the stand-in and waits for its answer. */
	static void refresh(AppRunner app) {
		shadowOf(app.current()).clickMenuItem(R.id.refresh);
		// The refresh raises a dialog, and the wait ends once the most recently shown dialog is no
		// longer showing.
		app.until(() -> !ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void detailsShowTheMessagePageTheListAndOpenResponsesAndTheRepliedToTweet() {
		AppRunner app = AppRunner.signedIn();
		ListView list = app.messageList();
		// The adapter count is taken before opening because the title reads as position "of"
		// total. For example, the first row of a 20-row list reads "1 of 20".
		int count = list.getAdapter().getCount();
		MessageDetails details = open(app, list, 0);
		assertEquals("1 of " + count, text(details, R.id.title));
		assertEquals("Alice Moreno", text(details, R.id.name));
		assertEquals("@alice_hikes", text(details, R.id.username));
		assertTrue(html(details).contains("my tent zipper broke on day two"));
		assertEquals("urgent;", tags(details));
		// a hashtag link is no profile: it opens the browser
		WebView message = (WebView) details.findViewById(R.id.message);
		// (?s) lets .* cross newlines. The greedy leading .* makes the regex keep the last href
		// containing "search", and replaceAll turns the whole page into just that URL.
		String hashtag = html(details).replaceAll("(?s).*href=\"([^\"]*search[^\"]*)\".*", "$1");
		// Calls the client's override hook directly, as a tap on the link would. The check then
		// expects a browser ACTION_VIEW intent.
		shadowOf(message).getWebViewClient().shouldOverrideUrlLoading(message, hashtag);
		assertEquals(Intent.ACTION_VIEW, shadowOf(details).getNextStartedActivity().getAction());

		// Down moves the same screen to the next row, so the title becomes "2 of" total without
		// opening a new activity.
		details.findViewById(R.id.down_button).performClick();
		assertEquals("2 of " + count, text(details, R.id.title));
		assertEquals("Hana Berg", text(details, R.id.name));
		LinearLayout responses = (LinearLayout) details.findViewById(R.id.responses_list);
		// Responses arrive after the message is shown, so the test waits for exactly one response
		// row before clicking it.
		app.until(() -> responses.getChildCount() == 1);
		responses.getChildAt(0).performClick();
		// The response opens in a new details screen whose list holds only that response, hence "1
		// of 1".
		MessageDetails response = next(app, details);
		assertEquals("1 of 1", text(response, R.id.title));
		assertTrue(html(response).contains("Same question here, wide sizes please"));
		response.findViewById(R.id.back_button).performClick();
		// Back finishes the response screen, and control returns to the very same details
		// instance.
		app.until(() -> app.current() == details);

		details.findViewById(R.id.up_button).performClick();
		assertTrue(html(details).contains("my tent zipper broke on day two"));
		// Up has returned the screen to row 0. Pressing Down once per row before message 1010
		// lands on it; for example, three presses if 1010 is the fourth row.
		for (int i = position(list, 1010); i > 0; i--) {
			details.findViewById(R.id.down_button).performClick();
		}
		// Expects the month abbreviation, the day, a 12-hour time with AM or PM, then "to" and the
		// recipient account.
		assertTrue(text(details, R.id.sent_on).matches("Mar \\d+ \\d+:\\d\\d [AP]M to larchmere_help"));
		details.findViewById(R.id.in_reply_to_button).performClick();
		MessageDetails parent = next(app, details);
		// The parent's page view stays hidden until the replied-to message has loaded. The title
		// and HTML are read only after that.
		app.until(() -> parent.findViewById(R.id.page).getVisibility() == View.VISIBLE);
		assertEquals("1 of 1", text(parent, R.id.title));
		assertTrue(html(parent).contains("Our boot size chart is here"));
	}

	@Test
	public void assignWithANoteShowsTheActivityAndTheAssigneeCompletesIt() {
		AppRunner app = AppRunner.signedIn();
		ListView list = app.messageList();
		MessageDetails details = open(app, list, position(list, 1002));
		// The activities pane stays hidden while the message has no activity.
		assertEquals(View.GONE, details.findViewById(R.id.activities_pane).getVisibility());
		shadowOf(details).clickMenuItem(R.id.assign);
		Assign assign = app.waitFor(Assign.class);
		assign.findViewById(R.id.agent_chooser).performClick();
		AlertDialog agents = ShadowAlertDialog.getLatestAlertDialog();
		// Stays -1 if no member is flagged as the signed-in user. If several are flagged, the last
		// one wins.
		int me = -1;
		for (int i = 0; i < agents.getListView().getAdapter().getCount(); i++) {
			if (((Member) agents.getListView().getAdapter().getItem(i)).getIsYou()) {
				me = i;
			}
		}
		assertEquals(4, agents.getListView().getAdapter().getCount());
		shadowOf(agents).clickOnItem(me);
		((EditText) assign.findViewById(R.id.notes)).setText("Ask which size she needs");
		assign.findViewById(R.id.save_button).performClick();
		app.until(() -> app.current() == details);

		LinearLayout activities = (LinearLayout) details.findViewById(R.id.activities_list);
		// Saving adds activity rows after the details screen is back. The first two rows are
		// checked by their text prefixes.
		app.until(() -> activities.getChildCount() == 3);
		assertTrue(((TextView) activities.getChildAt(0)).getText().toString().startsWith("you marked this message for follow-up"));
		assertTrue(((TextView) activities.getChildAt(1)).getText().toString().startsWith("you: Ask which size she needs"));
		((CheckBox) activities.findViewById(R.id.assignmentChkBox)).performClick();
		// Completing replaces the checkbox row with a text row, so the count stays 3. Waiting for
		// the checkbox to vanish as well avoids reading the old row.
		app.until(() -> activities.findViewById(R.id.assignmentChkBox) == null && activities.getChildCount() == 3);
		assertTrue(((TextView) activities.getChildAt(2)).getText().toString().startsWith("Completed by you"));
	}

	@Test
	public void archiveTakesAMessageOffTheInboxAndDeletingAnApprovalTakesItOffTheQueue() {
		AppRunner app = AppRunner.signedIn();
		ListView inbox = app.messageList();
		int count = inbox.getAdapter().getCount();
		long archived = ((Message) inbox.getAdapter().getItem(0)).getId();
		shadowOf(open(app, inbox, 0)).clickMenuItem(R.id.archive);
		app.waitFor(Messages.class);
		assertEquals(app.current().getString(R.string.archived), ShadowToast.getTextOfLatestToast());
		refresh(app);
		// After the archive and refresh the inbox holds as many rows as before, so another message
		// fills the page. Only the archived id is checked as missing.
		assertEquals(count, inbox.getAdapter().getCount());
		assertEquals(-1, position(inbox, archived));

		TabsTest.openTabs(app).findViewById(R.id.inbox_approvals).performClick();
		app.waitFor(Messages.class);
		ListView approvals = app.messageList();
		int waiting = approvals.getAdapter().getCount();
		long deleted = ((Message) approvals.getAdapter().getItem(0)).getId();
		shadowOf(open(app, approvals, 0)).clickMenuItem(R.id.delete);
		app.waitFor(Messages.class);
		// The deleted approval leaves the list as soon as the queue is back, before any refresh.
		assertEquals(-1, position(approvals, deleted));
		refresh(app);
		// Unlike the inbox, the approvals queue has nothing to refill the page, so the refreshed
		// count is one lower.
		assertEquals(waiting - 1, approvals.getAdapter().getCount());
		assertEquals(-1, position(approvals, deleted));
	}
}
