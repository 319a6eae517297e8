/*
 * Acts as the launch screen. Shortly after each resume it lets AppRater decide whether to go on,
 * then checks the network and either signs in with saved credentials or sends the user to Login.
 * Sign-in runs through an Engine that reports back through onResponseReceived. That handler chains
 * a successful login into a user-context load, and the context load into the default workgroup.
 * The dialog field always holds the progress dialog currently on screen, so each response branch
 * dismisses it before showing the next one. The engine is created in authenticate and reused by
 * the retry buttons.
 */
package com.renmelia.cotweet;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;

import com.renmelia.cotweet.api.Context;
import com.renmelia.cotweet.api.Engine;
import com.renmelia.cotweet.api.EngineListener;
import com.renmelia.cotweet.api.requests.LoadUserContextRequest;
import com.renmelia.cotweet.api.requests.LoginRequest;
import com.renmelia.cotweet.api.util.AppHelper;
import com.renmelia.cotweet.util.AppRater;
import com.flurry.android.FlurryAgent;

import org.json.JSONException;
import org.json.JSONObject;

public class Loading extends Activity implements EngineListener {

	private static final String TAG = "CoTweet";

	private Engine engine = null;

	/**
	 * Progress dialog for the request in flight; it is replaced whenever a new request starts and
	 * dismissed when that request's response arrives.
	 */
	private Dialog dialog;

	/**
	 * Created on the main thread, so it is bound to that thread's looper; it carries the delayed
	 * start that onResume posts.
	 */
	private Handler handler = new Handler();

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
	}

	/**
	 * Entry point of the sign-in flow. When offline it shows a dialog whose retry button calls
	 * this method again, so the check repeats until the network is up or the user exits. When
	 * online, both preference keys must exist to sign in automatically; if either is missing the
	 * user goes to Login.
	 */
	private void authenticate() {
		if (!isOnline()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.no_network);
			builder.setMessage(R.string.no_network_message);
			
			builder.setCancelable(true);
			builder.setNegativeButton(R.string.exit, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					finish();
				}
			});
			builder.setPositiveButton(R.string.try_again, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					authenticate();
				}
			});
			
	        builder.show();
		} else {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			if (prefs.contains("cotweetUsername") && prefs.contains("cotweetPassword")) {
				
				// show loading dialog
				Resources res = getResources();
				// Indeterminate and not cancelable, so the user waits until onResponseReceived
				// dismisses it.
				dialog = ProgressDialog.show(Loading.this, res.getString(R.string.signing_in), res.getString(R.string.signing_in_message), true, false);

				engine = new Engine(this);
				engine.signin(prefs.getString("cotweetUsername", ""), prefs.getString("cotweetPassword", ""));
			} else {
				// go to login screen
				Intent i = new Intent(this, Login.class);
				startActivity(i);
			}
		}
	}

	/**
	 * With no active network, getActiveNetworkInfo returns null and the resulting exception is
	 * caught, so the method reports false instead of throwing.
	 */
	public boolean isOnline() {
        Boolean connected = false;
        try {
        	ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        	connected = cm.getActiveNetworkInfo().isConnectedOrConnecting();
        }
        catch (Exception e) {
        }
		return connected;
	}

	@Override
	public void onResponseReceived(JSONObject response) {
		Log.d(TAG,"Got response: " + response);
		try {
			// Responses are routed by their $CLASS entry, compared against the request's Class
			// object, so one listener serves both steps of the sign-in.
			if (response.get("$CLASS").equals(LoginRequest.class)) {
				dialog.dismiss();
				if (response.getBoolean("success")) {
					// show loading dialog
					Resources res = getResources();
					dialog = ProgressDialog.show(Loading.this, res.getString(R.string.signing_in_auth), res.getString(R.string.signing_in_message_auth), true, false);

					// Second step: the same engine loads the user context, and its response
					// returns here under LoadUserContextRequest.
					engine.loadUserContext();
				} else {
					Resources res = getResources();

					if (response.has("$ERROR")) {
						AlertDialog.Builder builder;
						builder = new AlertDialog.Builder(this);
						builder.setTitle(res.getString(R.string.error_title));
						// $ERROR holds a string resource id, so the value from getInt is passed
						// straight to getString.
						builder.setMessage(res.getString(response.getInt("$ERROR")));
						builder.setIcon(android.R.drawable.ic_dialog_alert);
						
						builder.setCancelable(true);
						builder.setNegativeButton(R.string.exit, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int item) {
								finish();
							}
						});
						builder.setPositiveButton(R.string.try_again, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int item) {
								// show loading dialog
								Resources res = getResources();
								Loading.this.dialog = ProgressDialog.show(Loading.this, res.getString(R.string.signing_in), res.getString(R.string.signing_in_message), true, false);

								engine.signin();
							}
						});
						builder.show();
					}  else { 
						// go to login screen
						Intent i = new Intent(this, Login.class);
						// A failed login without $ERROR falls back to the Login screen so the user
						// can enter credentials again.
						startActivity(i);
					}
				}
			} else if (response.get("$CLASS").equals(LoadUserContextRequest.class)) {
				dialog.dismiss();
				if (response.has("$ERROR")) {
					Resources res = getResources();

					AlertDialog.Builder builder;
					builder = new AlertDialog.Builder(this);
					builder.setTitle(res.getString(R.string.error_title));
					builder.setMessage(res.getString(response.getInt("$ERROR")));
					builder.setIcon(android.R.drawable.ic_dialog_alert);
					
					builder.setCancelable(true);
					builder.setNegativeButton(R.string.exit, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int item) {
							finish();
						}
					});
					builder.setPositiveButton(R.string.try_again, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int item) {
							// show loading dialog
							Resources res = getResources();
							Loading.this.dialog = ProgressDialog.show(Loading.this, res.getString(R.string.signing_in_auth), res.getString(R.string.signing_in_message_auth), true, false);

							engine.loadUserContext();
						}
					});
					builder.show();
				}  else { 

					// go to main screen
					Context.getCurrentContext().setUserContext(response);
					String username = Context.getCurrentContext().getUsername();
					if (username == null) {
						// Fallback so that startDefaultWorkgroup always receives a non-null name
						// when the context holds none.
						username = "IMH";
					}
			        AppHelper.startDefaultWorkgroup(this, username);
				}
			}
		} catch (JSONException e) {

		}
	}

   @Override
   public void onStart() {
      super.onStart();
      FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
   }

   @Override
   public void onResume() {
      super.onResume();

      // Waits 1500 ms after every resume before AppRater runs; only onReady goes on to
      // authenticate, while onSkip leaves the screen as it is.
      handler.postDelayed(new Runnable() {
         @Override
         public void run() {
            AppRater.app_launched(Loading.this, new AppRater.OnReadyListener() {
               public void onReady() {
                  authenticate();
               }

               public void onSkip() {
               }
            });
         }
      }, 1500L);
   }

   @Override
   public void onPause() {
      super.onPause();
      // The sign-in waits for the screen to show; onResume posts it again.
      handler.removeCallbacksAndMessages(null);
   }

   @Override
   public void onStop() {
      super.onStop();
      FlurryAgent.onEndSession(this);
   }
}
