/*
 * Shows one user's profile and fills it in from the Engine's user-details reply. onCreate starts
 * either from a "profile" JSON extra, showing the name and avatar at once, or from a "username"
 * and optional "medium" extra, hiding the page behind a progress dialog until the reply comes; if
 * neither extra is usable, the screen closes. onResponseReceived rebuilds the User and treats a
 * reply lacking "screen_name" as Facebook data. It then fills the fields through setFieldValue and
 * appends label/value rows through addMetadata, and finishMetadata styles those rows by position.
 * The options menu, which the reply button also opens, starts Compose prefilled with a reply or
 * direct-message prefix for the user.
 */
package com.renmelia.cotweet;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.renmelia.cotweet.adapters.MetadataAdapter;
import com.renmelia.cotweet.api.Context;
import com.renmelia.cotweet.api.Engine;
import com.renmelia.cotweet.api.EngineListener;
import com.renmelia.cotweet.api.User;
import com.renmelia.cotweet.api.util.DownloadImageTask;
import com.renmelia.cotweet.api.util.MenuBackgroundInflaterFactory;
import com.flurry.android.FlurryAgent;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class Profile extends Activity implements EngineListener {
	private static final String	TAG = "Profile";
	
	private Engine engine;
	private ProgressDialog progressDialog;
	/**
	 * Set from the intent extra when present and replaced by each details reply; the avatar,
	 * relationships and menu handlers read it.
	 */
	private User profile			= null;
	private MetadataAdapter adapter;
	private TextView 	title;
	private TextView 	name;
	private TextView 	username;
	private ImageView 	avatar;
	private Button 		relationshipsButton;
	private ScrollView	page;
	private LinearLayout metadata;
	private TextView 	joined;
	/**
	 * Inflates the metadata rows in createMetadataView.
	 */
	private LayoutInflater inflater;

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.profile);
		
		inflater = LayoutInflater.from(this);
		
		Button backButton = (Button) findViewById(R.id.back_button);
		backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		
		// The reply button opens the options menu
		ImageView replyButton = (ImageView) findViewById(R.id.reply_button);
		replyButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
					getWindow().openPanel(Window.FEATURE_OPTIONS_PANEL, null);
			}
		});
		
		
		// Unparseable profile JSON leaves profile null, so the username path below is taken.
		if (this.getIntent().getStringExtra("profile") != null) {
			try {
				profile = new User(new JSONObject(this.getIntent().getStringExtra("profile")));
			} catch (JSONException ex) {}
		}
		
		engine = new Engine(this);
		title = (TextView) findViewById(R.id.title);
		name = (TextView) findViewById(R.id.name);
		username = (TextView) findViewById(R.id.username);
		avatar = (ImageView) findViewById(R.id.avatar);
		page = (ScrollView) findViewById(R.id.page);
		metadata = (LinearLayout) findViewById(R.id.metadata);

		if (profile != null) {
			page.setVisibility(View.VISIBLE);
			title.setText(profile.getName());
			name.setText(profile.getName());
			username.setText(profile.getUsername());
			(new DownloadImageTask(avatar, 0.1)).execute(profile.getImageUrl());
			
			//if facebook, diff details request
			if ("facebook".equals(getIntent().getStringExtra("medium"))) {
				// Facebook profiles are requested by id alone; the else branch asks by username on
				// twitter, passing the default Twitter channel's id.
				engine.getUserDetails(profile.getId());
			} else {
				engine.getUserDetails(profile.getUsername(), "twitter", Long.toString(Context.getCurrentContext().getDefaultTwitterChannel().getId()));
			}
			
		} else {
			// The medium defaults to twitter, and a missing username closes the screen before any
			// request is sent.
			String medium = getIntent().getStringExtra("medium");
			if (medium == null) {
				medium = "twitter";
			}
			String uid = getIntent().getStringExtra("username");
			
			if (uid == null) {
				finish();
				return;
			}
				
			// The page stays hidden until onResponseReceived sees this progress dialog and reveals
			// it.
			page.setVisibility(View.GONE);
			
			progressDialog = ProgressDialog.show(this, getResources().getString(R.string.loading_user), getResources().getString(R.string.loading_user_message));
			engine.getUserDetails(uid, medium, Long.toString(Context.getCurrentContext().getDefaultTwitterChannel().getId()));
		
		}
		
		avatar.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Intent intent = new Intent(Profile.this, ImageViewer.class);
				
				// Prefers the large image, falling back to the regular one when the large URL is
				// null or empty.
				String url = Profile.this.profile.getLargeImageUrl();
				if (url == null || url.length() < 1) {
					url = Profile.this.profile.getImageUrl();
				}
					
				intent.putExtra("imageUrl", url);
				startActivity(intent);
			}
			
		});
		
		relationshipsButton = (Button) findViewById(R.id.relationships_button);
		relationshipsButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Marks the button active, then opens Relationships with the profile id.
				v.setBackgroundResource(R.drawable.profile_single_button_active);
				Intent intent = new Intent(Profile.this, Relationships.class);
				
				intent.putExtra("id", profile.getId());
				startActivity(intent);
			}
		});
		joined = (TextView) findViewById(R.id.joined);
	}
	
	
	// ******************************************************************************
	// * MENU STUFF
	// ******************************************************************************

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		
		inflater.inflate(R.menu.profile, menu);
		getLayoutInflater().setFactory(new MenuBackgroundInflaterFactory(this)); 
		
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retval = true;
		
		switch (item.getItemId()) {
		case R.id.reply:
			// Reply prefills "@username "; direct message prefills "d username ".
			compose("@"+profile.getUsername()+" ");
			break;
		case R.id.direct_message:
			compose("d "+profile.getUsername()+" ");
			break;
		default:
			retval = super.onOptionsItemSelected(item);
		}
		
		return retval;
	}
	
	/**
	 * Convenience method to kick off the compose activity
	 */
	private void compose(String message) {
		Intent intent = new Intent(this, Compose.class);
		intent.putExtra("message", message);
		startActivity(intent);
	}
	
	/**************************************
	 * FIELD HELPERS
	 **************************************/
	
	// Convenience for setting fields with the possibility of a default value
	private Boolean setFieldValue(JSONObject details, String fieldName, int fieldId) {
		return this.setFieldValue(details, fieldName, fieldId, null);
	}
	
	/**
	 * Returns false when no view has fieldId, leaving nothing changed.
	 */
	private Boolean setFieldValue(JSONObject details, String fieldName, int fieldId, String defaultValue) {
		View field = findViewById(fieldId);
		
		if (field == null) {
			return false;
		} else {
			return this.setFieldValue(details, fieldName, field, defaultValue);
		}
	}
	
	// Convenience for setting fields with the possibility of a default value
	private Boolean setFieldValue(JSONObject details, String fieldName, View field) {
		return this.setFieldValue(details, fieldName, field, null);
	}
	
	/**
	 * A missing key or a value of "0" falls back to defaultValue, so a followers_count of 0 shows
	 * "-". A TextView gets the text and an ImageView treats it as an image URL to download; any
	 * other view is left alone and false is returned.
	 */
	private Boolean setFieldValue(JSONObject details, String fieldName, View field, String defaultValue) {
		String value = defaultValue;
		boolean set = false;
		
		try {
			value = details.getString(fieldName);
		} catch (JSONException ex) {}
		
		if (value == null || value.equals("0")) {
			value = defaultValue;
		}

        if (field instanceof TextView) {
            ((TextView) field).setText(value);
            set = true;
        } else if (field instanceof ImageView) {
            new DownloadImageTask((ImageView) field, .1).execute(value);
            set = true;
        }
		
		return set;
	}

	/**************************************
	 * PROFILE LOADING METHODS
	 **************************************/
	@Override
	public void onResponseReceived(JSONObject details) {
		Resources res = getResources();
		
		// The User is built from the full reply before details may be narrowed to its data object
		// below.
		profile = new User(details);
		
		String joinDate = null;
		boolean isFacebook = false;
		// The presence of screen_name alone decides the branch: without it the reply is handled as
		// Facebook data.
		try {
			details.getString("screen_name");
		} catch (JSONException e)  {
			isFacebook = true;
		}
		if (isFacebook) {
			try {
				// Facebook fields are read from data when that object exists; otherwise the
				// top-level object is read.
				details = details.getJSONObject("data");
			} catch (JSONException ex) {}
			
			try {
				User.extractFacebookUsername(details.getString("link"));
			} catch (JSONException e) {}
			
			// Facebook profiles show no counts, join date or relationships button, so those views
			// are hidden.
			relationshipsButton.setVisibility(View.GONE);
			findViewById(R.id.counts).setVisibility(View.GONE);
			findViewById(R.id.joined).setVisibility(View.GONE);
			
			setFieldValue(details, "name", R.id.name);
			setFieldValue(details, "screenname", R.id.username);
			addMetadata(details, "link", R.string.web);
			addMetadata(details, "gender", R.string.gender);
			
		} else {
			try {
				if (details.isNull("created_at") == false) {
			        String date = details.getString("created_at");
			        String[] dateParts = date.split(" ");
			                
			        // Keeps the first three space-separated parts and the last: "Day Mon DD
			        // hh:mm:ss +zone YYYY" becomes "Day, Mon DD YYYY".
			        joinDate = dateParts[0]+", "+dateParts[1]+" "+dateParts[2]+" "+dateParts[dateParts.length-1];
				}
		    } catch (JSONException e) {
		            Log.e(TAG, "", e);
		    }
			try{
		        new DownloadImageTask((ImageView) findViewById(R.id.avatar), .1).execute(details.getString("profile_image_url"));
			} catch (JSONException ex) {
		        ex.printStackTrace();
		    }
			
			setFieldValue(details, "name", R.id.name);
			setFieldValue(details, "screen_name", R.id.username);
			
			findViewById(R.id.counts).setVisibility(View.VISIBLE);
			// Counts that are missing or 0 show "-".
			setFieldValue(details, "friends_count", R.id.following, "-");
			setFieldValue(details, "followers_count", R.id.followers, "-");
			setFieldValue(details, "listed_count", R.id.listed, "-");
			
			relationshipsButton.setVisibility(View.VISIBLE);
			
			
			
			joined.setVisibility(View.VISIBLE);
			// Without created_at, the joined view is shown with whatever text it already had.
			if (joinDate != null) {
		        joined.setText( res.getString(R.string.joined_on)+ " "+ joinDate);
			}
			
			// The description row has no label; rows appear in this order, and only when their
			// value is non-blank.
			addMetadata(details, "description");
			addMetadata(details, "location", R.string.location);
			addMetadata(details, "url", R.string.web);
			addMetadata(details, "statuses_count", R.string.updates);
		}
		
		
		
		// Runs after all rows are added, because each row's background depends on its final
		// position.
		finishMetadata();
		
		// The title copies whatever name text the fields ended with.
		title.setText(name.getText().toString());
		
		// Only the username path showed a dialog and hid the page, so only then is the page
		// revealed here.
		if (progressDialog != null) {
			// Unhide content and dismiss progress dialog
			page.setVisibility(View.VISIBLE);
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	
	// ******************************************************************************
		// * CUSTOM METADATA
		// ******************************************************************************
		
		/**
		 * Convenience method for clearing all metadata displayed in the list.
		 */
		private void clearMetadata() {
			metadata.removeAllViews();
		}
		
		/**
		 * Convenience method for adding metadata without a displayable name to the list.
		 * @param key A key into the metadata JSON object.
		 */
		private void addMetadata(JSONObject metadata, String key) {
			this.addMetadata(metadata, key, 0);
		}
		
		/**
		 * Convenience method for adding metadata to the list.
		 * @param key A key into the metadata JSON object.
		 * @param nameId The resource ID representing the name of the metadata.
		 */
		private void addMetadata(JSONObject metadata, String key, int nameId) {
			// A key that is absent, JSON null or whitespace-only adds no row, and nameId 0 leaves
			// the row unlabelled. The parameter shadows the metadata layout field, so the row is
			// added through this.metadata.
			if (metadata.has(key) && !metadata.isNull(key)) {
				String value = null;
				
				try {
					value = metadata.getString(key);
				} catch (JSONException ex) {}
				
				if (value != null && value.trim().length() >= 1) {

					String name = null;
					
					if (nameId > 0) {
						name = getResources().getString(nameId);
					}
					
					View v = createMetadataView(name, value);
					this.metadata.addView(v);
				}
			}
		}
		
		/**
		 * Method to process the list of metadata views once they're all loaded. This
		 * simply kicks back through the data and applies background drawables for use in
		 * displaying the list.
		 */
		private void finishMetadata() {
			boolean hasName = false;
			
			for (int i = 0; i < metadata.getChildCount(); i++) {
				LinearLayout layout = (LinearLayout) metadata.getChildAt(i);
				
				// Rows with a visible label use the table_profile drawables; unlabelled rows use
				// the inbox_table ones.
				hasName = layout.getChildAt(0).getVisibility() == View.VISIBLE;
				
				// A lone row gets the single background; otherwise the first gets top, the last
				// bottom and the rest middle, so three rows become top, middle, bottom.
				if (i == 0 && metadata.getChildCount() == 1) {
					layout.setBackgroundResource(hasName ? R.drawable.table_profile_single : R.drawable.inbox_table_single);
				} else if (i == 0) {
					layout.setBackgroundResource(hasName ? R.drawable.table_profile_top : R.drawable.inbox_table_top);
				} else if (i == metadata.getChildCount() - 1) {
					layout.setBackgroundResource(hasName ? R.drawable.table_profile_bottom : R.drawable.inbox_table_bottom);
				} else {
					layout.setBackgroundResource(hasName ? R.drawable.table_profile_middle : R.drawable.inbox_table_middle);
				}
			}
		}
		
		/**
		 * Convenience method for creating a metadata view.
		 */
		private View createMetadataView(String name, String value) {
			// cell_metadata must have the label TextView as child 0 and the value TextView as
			// child 1; the click handler also reads child 1.
			LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.cell_metadata, null);
			TextView nameView = (TextView) layout.getChildAt(0);
			TextView valueView = (TextView) layout.getChildAt(1);
			
			// A null value shows as empty text.
			valueView.setText(value == null ? "" : value);
			
			if (name != null && name.trim().length() > 0) { 
				nameView.setText(name);
				nameView.setVisibility(View.VISIBLE);
			} else {
				nameView.setVisibility(View.GONE);
			}
			
			layout.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					TextView view = (TextView) ((LinearLayout) v).getChildAt(1);
					Matcher link = Pattern.compile("\\w+://\\S+").matcher(view.getText());
					
					// Only a value holding a "://" link opens, and then only that link, in a viewer;
					// a bio with a link in its prose opens the link. Tapping any other row does nothing.
					if (link.find()) {
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link.group()));
						startActivity(intent);
					}
				}
			});
			
			return layout;
		}
	
	
	@Override
	public void onStart() {
	  super.onStart();
	  // Opens an analytics session while the activity is visible; onStop ends it.
	  FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}

	@Override
	public void onStop() {
	  super.onStop();
	  
	  FlurryAgent.onEndSession(this);
	}


	

}
