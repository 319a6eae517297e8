/*
 * Shows the preference screen from R.xml.settings with the app version as a summary. When the
 * screen pauses, the API domain, secure-connection flag and request-logging flag are copied from
 * the default shared preferences into the current Context. A copy is made only where the value
 * differs. The menu's sign-out clears the stored username and password and returns to Messages
 * with a "FINISHED" extra. It then signs out on the server and saves the current workgroup for
 * that username.
 */
package com.renmelia.cotweet;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.renmelia.cotweet.api.Context;
import com.renmelia.cotweet.api.Engine;
import com.renmelia.cotweet.api.Workgroup;
import com.renmelia.cotweet.api.util.AppHelper;
import com.renmelia.cotweet.api.util.MenuBackgroundInflaterFactory;
import com.flurry.android.FlurryAgent;

public class Settings extends PreferenceActivity  {
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings);

        String versionName =getResources().getString(R.string.version_number);
        try {
        	// The summary is the version label followed by the package versionName; if the package
        	// lookup fails, it is left blank.
        	versionName += " " + getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
        	versionName = "";
        }
        
        Preference versionPreference = getPreferenceManager()
        		.findPreference("version");
        versionPreference.setSummary(versionName);
    }
    
    @Override
    public void onPause() {
    	super.onPause();
    	
    	// Runs on pause, so edits take effect as the user leaves the screen.
    	Context context = Context.getCurrentContext();
        String apiDomain = PreferenceManager.getDefaultSharedPreferences(this)
			.getString("cotweetDomain", "");
		// A blank or whitespace-only domain falls back to the default host, the same rule
		// SocialEngageApplication.init applies.
		if (apiDomain == null || apiDomain.trim().length() < 1) {
			apiDomain = "api.service.example";
		}

		// The case-insensitive compare means a change only in letter case is not applied.
		if (!context.getApiDomain().equalsIgnoreCase(apiDomain)) {
			context.setApiDomain(apiDomain);
        }
		
        Boolean usesSecureConnection = PreferenceManager.getDefaultSharedPreferences(this)
			.getBoolean("cotweetUsesSecureConnection", true);
        if (context.getUsesSecureConnection() != usesSecureConnection) {
			context.setUsesSecureConnection(usesSecureConnection);
        }
		
        Boolean showLogging = PreferenceManager.getDefaultSharedPreferences(this)
			.getBoolean("cotweetRequestLogging", false);
        if (context.getRequestLogging() != showLogging) {
			context.setRequestLogging(showLogging);
        }
	}
    
    @Override
	public void onStart() {
		super.onStart();
	    FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}
	
	@Override
	public void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.settings, menu);
        getLayoutInflater().setFactory(new MenuBackgroundInflaterFactory(this));
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	boolean returnVal = true;
        switch (item.getItemId()) {
            case R.id.signout:
            	signout();
            	break;
            default:
                returnVal = super.onOptionsItemSelected(item);
        }
        
        return returnVal;
    }
    
    public void signout() {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor =preferences.edit();
		editor.remove("cotweetUsername");
		editor.remove("cotweetPassword");
		// commit writes the removals synchronously before navigation starts.
		editor.commit();
		
		Intent intent = new Intent(this, Messages.class);
		intent.putExtra("FINISHED", true);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// The "FINISHED" extra and FLAG_ACTIVITY_CLEAR_TOP go to a Messages instance already on
		// the stack, if there is one.
		startActivity(intent);
		finish();
		// The username and workgroup are read from the Context after finish(), since finish only
		// schedules the close.
		String username = Context.getCurrentContext().getUsername();
		Workgroup workgroup = Context
				.getCurrentContext().getCurrentWorkgroup();
		// Log out on API though
		Engine engine = new Engine();
		engine.signout();
		AppHelper.saveDefaultWorkgroup(this,
				workgroup, username);
	}
}
