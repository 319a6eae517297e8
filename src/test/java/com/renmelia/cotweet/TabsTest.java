/*
 * Drives the Tabs inbox screen in a signed-in app, reaching it from the workspace grid or from a
 * message screen's back button. It checks which inbox rows show for the workgroup's channels and
 * approval setting, opens a row's timeline and picks a channel. It then checks the shared Context
 * and default preferences for the saved choice, and checks that another workgroup resets the
 * channel filter.
 */
package com.renmelia.cotweet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.renmelia.cotweet.api.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TabsTest {

	/**
	 * Clicks messages_back_button on whatever screen is current, so that screen must have one, as
	 * the first screen of a signed-in run does in these tests; TagsTest uses this too.
	 */
	static Tabs openTabs(AppRunner app) {
		app.current().findViewById(R.id.messages_back_button).performClick();
		return app.waitFor(Tabs.class);
	}

	private static int visibility(Tabs tabs, int row) {
		return tabs.findViewById(row).getVisibility();
	}

	@Test
	public void workspaceGridOpensTabsForTheTappedWorkgroup() {
		AppRunner app = AppRunner.signedIn();
		shadowOf(app.current()).clickMenuItem(R.id.workspaces);
		GridView grid = (GridView) app.waitFor(Workspace.class).findViewById(R.id.workspaces);
		// The grid fills only after its data loads, so the test waits for both cells; cell 1 is
		// the second workgroup.
		app.until(() -> grid.getChildCount() == 2);
		assertEquals("Marketing", ((TextView) grid.getChildAt(1).findViewById(R.id.label)).getText().toString());
		grid.getChildAt(1).performClick();
		Tabs tabs = app.waitFor(Tabs.class);
		assertEquals("Marketing", ((Button) tabs.findViewById(R.id.inbox_workgroup_button)).getText().toString());
		// a workgroup with only a Twitter channel shows no Facebook rows
		assertEquals(View.VISIBLE, visibility(tabs, R.id.inbox_mentions));
		assertEquals(View.GONE, visibility(tabs, R.id.inbox_posts));

		// Messages' workspaces item goes back to the grid below, closing what is above it
		tabs.findViewById(R.id.inbox_mentions).performClick();
		shadowOf(app.waitFor(Messages.class)).clickMenuItem(R.id.workspaces);
		app.waitFor(Workspace.class);
		assertTrue(tabs.isFinishing());
	}

	@Test
	public void inboxShowsRowsByChannelsAndWorkflowAndARowOpensItsTimeline() {
		AppRunner app = AppRunner.signedIn();
		Tabs tabs = openTabs(app);
		// The first workgroup shows every row, so it has a Facebook channel as well as a Twitter
		// one, and the approval workflow is on.
		for (int row : new int[] { R.id.inbox_direct_messages, R.id.inbox_posts, R.id.inbox_comments, R.id.inbox_approvals }) {
			assertEquals(View.VISIBLE, visibility(tabs, row));
		}
		tabs.findViewById(R.id.inbox_mentions).performClick();
		Messages mentions = app.waitFor(Messages.class);
		assertEquals(tabs.getString(R.string.mentions), ((TextView) mentions.findViewById(R.id.title)).getText().toString());
		ListView list = (ListView) mentions.findViewById(R.id.message_list);
		// The timeline loads in the background, so the list stays empty until then.
		app.until(() -> list.getAdapter().getCount() > 0);
		String text = ((com.renmelia.cotweet.api.Message) list.getAdapter().getItem(0)).getMessage();
		// The server's mentions timeline takes only messages whose text holds @ and the channel's
		// username, so this handle is the channel's own.
		assertEquals(true, text.contains("@larchmere_help"));

		// without approval workflow the approval rows are hidden
		Context.getCurrentContext().setOrgHasApprovalWorkflow(false);
		assertEquals(View.GONE, visibility(openTabs(app), R.id.inbox_approvals));
	}

	@Test
	public void pickingAFacebookChannelFiltersTheInboxAndSavesTheDefaultWorkgroup() {
		AppRunner app = AppRunner.signedIn();
		Tabs tabs = openTabs(app);
		tabs.findViewById(R.id.inbox_workgroup_button).performClick();
		ListView channels = (ListView) app.waitFor(Channels.class).findViewById(R.id.channels_list);
		app.until(() -> channels.getChildCount() == 3);
		int facebook = 0;
		// Row 0 is never checked. If several rows are Facebook channels the last one wins, and if
		// none is, facebook stays 0 and row 0 is tapped.
		for (int i = 1; i < channels.getCount(); i++) {
			if (((com.renmelia.cotweet.api.Channel) channels.getItemAtPosition(i)).isFacebook()) {
				facebook = i;
			}
		}
		app.tap(channels, facebook);
		app.waitFor(Tabs.class);
		assertEquals(View.VISIBLE, visibility(tabs, R.id.inbox_posts));
		assertEquals(View.GONE, visibility(tabs, R.id.inbox_mentions));
		String username = Context.getCurrentContext().getUsername();
		// The choice is saved under a per-user key, default_workgroup_ followed by the username; 0
		// stands for a missing entry.
		assertEquals(Context.getCurrentContext().getCurrentWorkgroup().getId(),
				PreferenceManager.getDefaultSharedPreferences(tabs).getLong("default_workgroup_" + username, 0));
		// the Facebook channel has no lists: the Lists tab stays empty
		tabs.findViewById(R.id.tab_lists).performClick();
		// A fixed second of app time stands in for a wait, since an empty list gives no condition
		// to wait for.
		app.run(1000);
		assertEquals(0, ((ViewGroup) tabs.findViewById(R.id.lists_list)).getChildCount());

		// another workgroup drops the channel picked in this one
		shadowOf(tabs).clickMenuItem(R.id.workspaces);
		shadowOf(app.waitFor(Messages.class)).clickMenuItem(R.id.workspaces);
		GridView grid = (GridView) app.waitFor(Workspace.class).findViewById(R.id.workspaces);
		app.until(() -> grid.getChildCount() == 2);
		grid.getChildAt(1).performClick();
		// Mentions is a Twitter row, and it shows again, so the Facebook filter did not carry
		// over.
		assertEquals(View.VISIBLE, visibility(app.waitFor(Tabs.class), R.id.inbox_mentions));
	}
}
