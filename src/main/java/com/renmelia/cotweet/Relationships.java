/*
 * Shows the accounts a twitterer follows. onCreate reads the id from the "id" extra, hands it to
 * the adapter, starts the following request on an Engine and shows a progress dialog. The Engine
 * answers through onResponseReceived, which loads the reply's "data" array into the adapter and
 * closes the dialog. An analytics session runs from onStart to onStop.
 */
package com.renmelia.cotweet;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.renmelia.cotweet.adapters.RelationshipsAdapter;
import com.renmelia.cotweet.api.Engine;
import com.renmelia.cotweet.api.EngineListener;
import com.flurry.android.FlurryAgent;

import org.json.JSONException;
import org.json.JSONObject;

public class Relationships extends Activity implements EngineListener {
	private RelationshipsAdapter adapter;
	private Engine engine;
	private ProgressDialog progressDialog;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.relationships);
		
		//////////
		// Wire up the done button
		Button doneButton = (Button)findViewById(R.id.done_button);
		doneButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Relationships.this.finish();
			}
		});
		
		//////////
		// Read the twitterer id
		long twitterId = getIntent().getLongExtra("id",0);
		
		//////////
		// Set up the list
		adapter = new RelationshipsAdapter(this);
		// The adapter gets the id before any rows arrive.
		adapter.setTwittererId(twitterId);
		ListView list = (ListView)findViewById(R.id.relationships_list);
		list.setAdapter(adapter);
		// The Engine gets this activity as its listener, so the reply comes back through
		// onResponseReceived.
		engine = new Engine(this);
		engine.twittererFollowing(twitterId);
		
		Resources res = getResources();
		// The dialog stays up until the first reply reaches onResponseReceived.
		progressDialog = ProgressDialog
				.show(this, res
						.getString(R.string.loading_relationships),
						res.getString(R
								.string.loading_relationships_message));
	}

	@Override
	public void onResponseReceived(JSONObject result) {
		try {
			// If the reply has no "data" array, the list stays as it was, but the dialog is still
			// closed below.
			adapter.setItems(result.getJSONArray("data"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (progressDialog != null) {
			progressDialog.cancel();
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
}
