/*
 * A LayoutInflater.Factory that builds the views of the platform's internal menu classes itself,
 * so it can set the toolbar background on them. It returns null for every other name, and the
 * inflater then creates that view as usual.
 */
package com.renmelia.cotweet.api.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;

import com.renmelia.cotweet.R;

/**
 * Gives the options menu's item views the app's background. Every other view is left to the
 * inflater (null).
 */
public class MenuBackgroundInflaterFactory implements LayoutInflater.Factory {
	private static final String MENU_VIEW_PACKAGE = "com.android.internal.view.menu.";

	private final Context context;

	public MenuBackgroundInflaterFactory(Context context) {
		this.context = context;
	}

	public View onCreateView(String name, Context viewContext, AttributeSet attrs) {
		if (!name.startsWith(MENU_VIEW_PACKAGE)) {
			return null;
		}
		try {
			// The prefix is null because name is already fully qualified. If the view cannot be
			// built, null is returned and the inflater makes it without the background.
			View view = LayoutInflater.from(context).createView(name, null, attrs);
			view.setBackgroundResource(R.drawable.background_toolbar);
			return view;
		} catch (InflateException e) {
			return null;
		} catch (ClassNotFoundException e) {
			return null;
		}
	}
}
