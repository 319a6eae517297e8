/*
 * Collects an email and password, or hands off to LoginWebView, then drives the same two-step
 * Engine sequence as the launch screen: a sign-in followed by a user-context load. Pressing Enter
 * in the email field moves focus to the password field, and Enter there starts the sign-in. When
 * LoginWebView returns RESULT_OK, onActivityResult skips straight to the context load.
 * onResponseReceived dismisses the current progress dialog and reports any error. On a successful
 * context load it saves the typed credentials for later automatic sign-in and opens the default
 * workgroup.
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
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.renmelia.cotweet.api.Context;
import com.renmelia.cotweet.api.Engine;
import com.renmelia.cotweet.api.EngineListener;
import com.renmelia.cotweet.api.requests.LoadUserContextRequest;
import com.renmelia.cotweet.api.requests.LoginRequest;
import com.renmelia.cotweet.api.util.AppHelper;
import com.flurry.android.FlurryAgent;

import org.json.JSONException;
import org.json.JSONObject;

public class Login extends Activity implements EngineListener {
	
	private Engine engine;
	
	private Dialog dialog;
	/**
	 * Request code that ties LoginWebView's result to onActivityResult; any other code, or a
	 * result other than OK, is ignored.
	 */
	private static final int IMH_LOGIN_ACTIVITY = 123243;

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.login);

        // Created once here and shared by the key listener and the response handlers;
        // onActivityResult replaces it with a new instance.
        engine = new Engine(this);

        final EditText emailField = (EditText) findViewById(R.id.email);
        final EditText passwordField = (EditText) findViewById(R.id.password);
        
        emailField.setOnKeyListener(new View.OnKeyListener() {
        
			public boolean onKey(View v, int keyCode, KeyEvent event) {
		        // Acts only on the key-down half of Enter and consumes it, so the field gets no
		        // newline; every other key passes through.
		        if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
		        	passwordField.requestFocus();
		            return true;
		        }
		        return false;
			}
        
        });
        passwordField.setOnKeyListener(new View.OnKeyListener() {
            
			public boolean onKey(View v, int keyCode, KeyEvent event) {
		        if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
		        	InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		        	// The keyboard is hidden before the progress dialog covers the form.
		        	imm.hideSoftInputFromWindow(passwordField.getWindowToken(), 0);
		        	
					Resources res = getResources();
					// Unlike the other progress dialogs this one is cancelable, so the user can
					// back out of it while sign-in runs.
					dialog = ProgressDialog.show(Login.this, 
							res.getString(R.string.signing_in), 
							res.getString(R.string.signing_in_message), 
							true, 
							true);
					
					// The field text is read when Enter is pressed; the same fields are read again
					// later, when a successful context load saves them.
					engine.signin(emailField.getText().toString(), passwordField.getText().toString());
		            return true;
		        }
		        return false;
			}
        
        });
        
        TextView imhButton = (TextView) findViewById(R.id.textview_imh_signin);
        imhButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				Intent intent = new Intent(Login.this, LoginWebView.class);
				startActivityForResult(intent, IMH_LOGIN_ACTIVITY);
			}
        });
	
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if ((requestCode == IMH_LOGIN_ACTIVITY) && resultCode == Activity.RESULT_OK) {
			Resources res = getResources();
			dialog = ProgressDialog.show(Login.this, res.getString(R.string.signing_in_auth), res.getString(R.string.signing_in_message_auth), true, false);
			// A fresh Engine is built for this activity before the context load, replacing the one
			// made in onCreate.
			engine = new Engine(this);
			
			engine.loadUserContext();
		}
	}
	

	@Override
	public void onResponseReceived(JSONObject response) {
		try {
			if (response.get("$CLASS").equals(LoginRequest.class)) {
				dialog.dismiss();
				if (response.getBoolean("success")) {
					// show loading dialog
					Resources res = getResources();
					dialog = ProgressDialog.show(Login.this, res.getString(R.string.signing_in_auth), res.getString(R.string.signing_in_message_auth), true, false);
					engine.loadUserContext();
				} else {
					// show error dialog
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle(R.string.could_not_sign_in);
					builder.setMessage(R.string.could_not_sign_in_message);
					builder.setIcon(android.R.drawable.ic_dialog_alert);
					builder.setCancelable(false);
					builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
					// The alert replaces the progress dialog in the field, so a later dismiss acts
					// on it.
					dialog = builder.show();
				}
			} else if (response.get("$CLASS").equals(LoadUserContextRequest.class)) {
				dialog.dismiss();
				if (response.has("$ERROR")) {
					Resources res = getResources();

					AlertDialog.Builder builder;
					builder = new AlertDialog.Builder(this);
					builder.setTitle(res.getString(R.string.error_title));
					// $ERROR holds a string resource id, which getString turns into the message.
					builder.setMessage(res.getString(response.getInt("$ERROR")));
					builder.setIcon(android.R.drawable.ic_dialog_alert);
					
					builder.setCancelable(true);
					builder.setNegativeButton(R.string.exit, new DialogInterface.OnClickListener() {
						// Exit here only closes the dialog; unlike the launch screen, it does not
						// finish the activity.
						public void onClick(DialogInterface dialog, int item) {
						}
					});
					builder.setPositiveButton(R.string.try_again, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int item) {
							// show loading dialog
							Resources res = getResources();
							Login.this.dialog = ProgressDialog.show(Login.this, res.getString(R.string.signing_in_auth), res.getString(R.string.signing_in_message_auth), true, false);

							engine.loadUserContext();
						}
					});
					builder.show();
				} else if (response.has("statusCode") && response.getLong("statusCode") == 302) {
					// show error dialog
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					// A statusCode of 302 in the context response is reported with the security
					// message instead of being treated as success.
					builder.setTitle(R.string.could_not_sign_in);
					builder.setMessage(R.string.could_not_sign_in_security_message);
					builder.setIcon(android.R.drawable.ic_dialog_alert);
					builder.setCancelable(false);
					builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
					dialog = builder.show();
				} else {
					// An IMH sign-in has no email or password to save.
					if (response.length() > 1 && !Context.getCurrentContext().isImh()) {
						// Credentials are stored only when the response has more than one entry
						// and isImh is false; they are taken from the form fields, not from the
						// response.
						final EditText emailField = (EditText) findViewById(R.id.email);
				        final EditText passwordField = (EditText) findViewById(R.id.password);
						// store the user credentials
						SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
						SharedPreferences.Editor editor = prefs.edit();
						editor.putString("cotweetUsername", emailField.getText().toString());
						editor.putString("cotweetPassword", passwordField.getText().toString());
						// commit writes synchronously, so the keys that Loading checks already
						// exist before the workgroup starts.
						editor.commit();
					}
					
					// go to main screen
					Context.getCurrentContext().setUserContext(response);
					String username = Context.getCurrentContext().getUsername();
			        // The username is passed on exactly as the context returns it.
			        AppHelper.startDefaultWorkgroup(this, username);
				}
			}
		} catch (JSONException e) {

		}
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// The analytics session spans onStart to onStop, as on the launch screen.
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}
	
	@Override
	public void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
}
