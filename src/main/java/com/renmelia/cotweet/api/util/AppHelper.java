/*
 * Opens the messages screen on a chosen workgroup. It also keeps a default workgroup per username
 * in shared preferences, which the opening step reads back.
 */
package com.renmelia.cotweet.api.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.renmelia.cotweet.Messages;
import com.renmelia.cotweet.R;
import com.renmelia.cotweet.api.Workgroup;

import java.util.List;

/**
 * Offer some useful methods for getting to areas of the app quickly.
 */
public class AppHelper {

	/**
	 * The choice is the saved default if its id is found. With no saved default, it is the first
	 * workgroup that has channels, else the first in the list. The list must not be empty, since
	 * get(0) runs first.
	 */
	public static void startDefaultWorkgroup(final Context ctx, final String username) {
		List<Workgroup> workgroups= com.renmelia.cotweet.api.Context.getCurrentContext().getWorkgroups();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		long workgroupID = prefs.getLong("default_workgroup_"+username, 0);
		Workgroup workgroup = workgroups.get(0);

		// Open up the messages of the default workgroup, if one exists.
		if (workgroupID!=0) {
			// A saved id that matches no workgroup falls back to the first one.
			for (Workgroup w : workgroups) {
				if (w.getId()==workgroupID) {
					workgroup = w;
					break;
				}
			}
		} else {
			for (Workgroup w : workgroups) {
				if (!w.getChannels().isEmpty()) {
					workgroup = w;
					break;
				}
			}
		}

		Intent messages = new Intent(ctx, Messages.class);
		// The choice is stored on the shared context rather than in the intent; only the screen id
		// and title travel as extras.
		com.renmelia.cotweet.api.Context.getCurrentContext().setCurrentWorkgroup(workgroup);
		messages.putExtra("id", R.id.inbox_messages);
		messages.putExtra("title", ctx.getResources().getString(R.string.messages));
		ctx.startActivity(messages);		
	}

	public static void saveDefaultWorkgroup(final Context ctx, Workgroup workgroup, final String username) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		SharedPreferences.Editor editor = prefs.edit();
		// Uses the same default_workgroup_ plus username key that startDefaultWorkgroup reads.
		editor.putLong("default_workgroup_"+username, workgroup.getId());
		editor.commit();
	}
}
