/*
 * Lists channels through ChannelsAdapter and returns the tapped one's JSON with RESULT_OK, so the
 * caller decides what to do with it. The close button finishes with RESULT_CANCELED and no data.
 * Each start and stop of the screen opens and closes one Flurry session.
 */
package com.renmelia.cotweet;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ListView;

import com.renmelia.cotweet.adapters.ChannelsAdapter;
import com.renmelia.cotweet.api.Channel;
import com.flurry.android.FlurryAgent;

/**
 * Picks a channel of the current workgroup, optionally narrowed by the "mediumFilter" extra, and
 * returns its JSON in the "channel" extra. The api Context's current channel is not changed.
 */
public class ChannelChooser extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.channel_chooser);

		// Null when the caller sets no filter, which selects the adapter constructor that shows
		// every channel.
		String mediumFilter = getIntent().getStringExtra("mediumFilter");

		ListView list = (ListView)findViewById(R.id.channels_list);
		list.setAdapter(mediumFilter != null ? new ChannelsAdapter(this, mediumFilter) : new ChannelsAdapter(this));
		list.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Channel channel = (Channel)parent.getAdapter().getItem(position);
				Intent data = new Intent();
				// Sent as JSON text; the caller parses the extra to rebuild the Channel.
				data.putExtra("channel", channel.getJSONObject().toString());
				// setResult must come before finish(), or the result is not delivered.
				setResult(RESULT_OK, data);
				finish();
			}
		});

		Button closeButton = (Button)findViewById(R.id.close_button);
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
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
