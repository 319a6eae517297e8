package com.flurry.android;

import android.content.Context;

/**
 * Stand-in for the analytics SDK's FlurryAgent: the served SDK (com.flurry.android:analytics
 * 12.13.0) has no onStartSession(Context, String), which every activity calls. Both methods do
 * nothing; no analytics are sent.
 */
public class FlurryAgent {

	public static void onStartSession(Context context, String apiKey) {
	}

	public static void onEndSession(Context context) {
	}
}
