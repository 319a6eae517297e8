/*
 * Loads and shows the messages of one list. onCreate parses the "data" extra and calls refresh(),
 * which sets the title, shows a progress dialog and asks the Engine for the list's messages.
 * onResponseReceived then either hands the parsed messages to MessagesAdapter or, after
 * ErrorHelper has shown an error, closes the dialog. Tapping a message opens MessageDetails.
 * Compose, refresh and workspaces are reachable from the toolbar and the options menu.
 */
package com.renmelia.cotweet;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.renmelia.cotweet.adapters.MessagesAdapter;
import com.renmelia.cotweet.api.Engine;
import com.renmelia.cotweet.api.EngineListener;
import com.renmelia.cotweet.api.Message;
import com.renmelia.cotweet.api.util.ErrorHelper;
import com.renmelia.cotweet.api.util.MenuBackgroundInflaterFactory;
import com.flurry.android.FlurryAgent;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the messages of one list, described by the JSON in the "data" extra (with "id" and
 * "name").
 */
public class ListResults extends Activity implements EngineListener {

	Engine engine;
	/**
	 * Parsed once in onCreate; every refresh reads "id" and "name" from it again.
	 */
	JSONObject data;
	ListView messageList;
	MessagesAdapter adapter;

	// Progress Dialog
	ProgressDialog progressDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list_results);

		engine = new Engine(this);

		try {
			data = new JSONObject(getIntent().getStringExtra("data"));
		} catch (JSONException e) {

		}

		adapter = new MessagesAdapter(this);

		messageList = (ListView)findViewById(R.id.message_list);
		messageList.setAdapter(adapter);

		messageList.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(ListResults.this, MessageDetails.class);
				// Only the row position is passed, no message data.
				intent.putExtra("position", position);
				startActivity(intent);
			}
		});

		Button backButton = (Button)findViewById(R.id.back_button);
		backButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		ImageView composeButton = (ImageView)findViewById(R.id.compose_button);
		composeButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				compose();
			}
		});

		// The first load starts as soon as the screen is created.
		refresh();
	}

	private void refresh() {
		// If "id" is missing or unreadable, listId stays 0 and nothing is loaded or shown.
		long listId = 0;
		String name = null;

		try {
			listId = data.getLong("id");
			name = data.getString("name");
		} catch (JSONException e) {
		}

		if (listId > 0) {
			Resources res = this.getResources();
			// Set the title.
			TextView title = ((TextView)findViewById(R.id.title));
			title.setText(name);
			// Get the messages.
			progressDialog = ProgressDialog.show(
					ListResults.this,
					res.getString(R.string.loading),
					res.getString(R.string.please_wait_while_we) + " " + name.toLowerCase());

			// For id 42 the path is "api/1/lists/42"; the reply comes to onResponseReceived.
			engine.listMessages("api/1/lists/" + listId);
		}
	}

	@Override
	public void onResponseReceived(JSONObject response) {
		// Passing true makes hasError show the error dialog itself, so this branch only takes down
		// the progress dialog.
		if (ErrorHelper.hasError(this, response, true)) {
			if (progressDialog != null) {
				progressDialog.cancel();
				progressDialog = null;
			}
		} else {
			// Parse the messages.
			List<Message> messages = Message.createMessageList(response);
			adapter.setMessages(messages);
			if (progressDialog != null) progressDialog.cancel();
		}
	}

	private void compose() {
		Intent intent = new Intent(this, Compose.class);

		startActivity(intent);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.list_results, menu);

		// Use a custom inflater factory so the options menu gets its custom background.
		LayoutInflater layoutInflater = this.getLayoutInflater();
		// MenuBackgroundInflaterFactory handles only the menu's own view classes; other views
		// built by this inflater keep their normal look.
		layoutInflater.setFactory( new MenuBackgroundInflaterFactory(this));

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.workspaces:
			Intent intent = new Intent(this, Workspace.class);
			// CLEAR_TOP closes the activities above an existing Workspace, so going back there
			// does not stack a second copy.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(intent);
			return true;
		case R.id.refresh:
			// Runs the same load again, with a new progress dialog.
			refresh();
			return true;
		case R.id.compose:
			compose();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// Paired with onEndSession in onStop.
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}

	@Override
	public void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
}
