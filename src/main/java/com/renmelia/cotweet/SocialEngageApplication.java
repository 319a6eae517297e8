/*
 * Holds the one application object and the API Context built from saved preferences. onCreate
 * stores the instance for getInstance, which returns null before that, and then builds the Context
 * through init.
 */
package com.renmelia.cotweet;

import android.app.Application;
import android.preference.PreferenceManager;

import com.renmelia.cotweet.api.Context;

public class SocialEngageApplication extends Application {
	private static SocialEngageApplication sInstance;
	
	private Context _context = null;
	public Context getContext() { return _context; }
	public void setContext(Context context) { this._context = context; }
	
	 public static SocialEngageApplication getInstance() {
		return sInstance;
	 }
	
	@Override
	public void onCreate(){
		super.onCreate();
		sInstance = this;
		
		init();
	}

	/**
	 * Each call builds a new Context, replaces the held one and links it to this application. It
	 * sets the domain from preferences, falling back to the default when blank, and sets the
	 * secure flag, which defaults to true.
	 */
	public Context init() {
		Context context = new Context();
		setContext(context);
		context.setAppContext(this);
		
		// Read the API domain from preferences, falling back to the default
		String apiDomain = PreferenceManager.getDefaultSharedPreferences(this)
				.getString("cotweetDomain", "");
		if (apiDomain == null || apiDomain.trim().length() < 1) {
			apiDomain = "api.service.example";
		}

		context.setApiDomain(apiDomain);
		Boolean useSecureConnection = PreferenceManager.getDefaultSharedPreferences(this)
				.getBoolean("cotweetUsesSecureConnection", true);
		context.setUsesSecureConnection(useSecureConnection);

		return context;
	}
}
