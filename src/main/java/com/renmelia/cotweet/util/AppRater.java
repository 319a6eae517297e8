/*
 * Counts launches in the "apprater" preferences and, from the seventh launch on, shows a dialog
 * that cannot be cancelled and asks for a rating, until the user rates or declines. Every path
 * ends in exactly one listener call, so the caller can wait for it before going on.
 */
package com.renmelia.cotweet.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.renmelia.cotweet.R;

/**
 * Asks for a rating once the app has been launched often enough. The listener hears onReady()
 * whenever the user stays in the app, and onSkip() when they are sent away to rate it.
 */
public class AppRater {
	private static final int LAUNCHES_UNTIL_PROMPT = 7;

	public interface OnReadyListener {
		void onReady();
		void onSkip();
	}

	public static void app_launched(final Context ctx, final OnReadyListener listener) {
		final SharedPreferences prefs = ctx.getSharedPreferences("apprater", 0);
		// The count is saved before the check, so the launch that shows the dialog is itself
		// counted; with 6 earlier launches this one is 7 and prompts.
		long launches = prefs.getLong("launch_count", 0) + 1;
		prefs.edit().putLong("launch_count", launches).commit();
		if (prefs.getBoolean("dont_show_again", false) || launches < LAUNCHES_UNTIL_PROMPT) {
			listener.onReady();
			return;
		}
		String appName = ctx.getString(R.string.app_name);
		new AlertDialog.Builder(ctx)
				.setTitle("Rate " + appName)
				.setMessage("If you enjoy using " + appName + ", please take a moment to rate it. Thanks for your support!")
				.setCancelable(false)
				.setPositiveButton("Rate " + appName, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						prefs.edit().putBoolean("dont_show_again", true).commit();
						// Opens the store page for this app's own package name.
						ctx.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + ctx.getPackageName())));
						listener.onSkip();
					}
				})
				.setNeutralButton("Remind me later", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Resetting the count to 0 brings the prompt back on the seventh launch
						// after this one.
						prefs.edit().putLong("launch_count", 0).commit();
						listener.onReady();
					}
				})
				.setNegativeButton("No, thanks", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Declining also sets dont_show_again, so the prompt never comes back.
						prefs.edit().putBoolean("dont_show_again", true).commit();
						listener.onReady();
					}
				})
				.show();
	}
}
