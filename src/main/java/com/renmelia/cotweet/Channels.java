/*
 * Shows the channels under an extra "all channels" header row. A tap writes the choice into the
 * shared api Context before finishing with RESULT_OK, so the caller reads the new channel from
 * Context rather than from the result. Close finishes with RESULT_CANCELED.
 */
package com.renmelia.cotweet;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.renmelia.cotweet.adapters.ChannelsAdapter;
import com.renmelia.cotweet.api.Channel;
import com.renmelia.cotweet.api.Context;
import com.flurry.android.FlurryAgent;

/**
 * Picks the current channel of the current workgroup, or all channels, and stores it in the api
 * Context. The result carries no extras.
 */
public class Channels extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.channels);

		ListView list = (ListView)findViewById(R.id.channels_list);

		// The "all channels" row is a header, so its item is null.
		View allChannels = getLayoutInflater().inflate(R.layout.cell_channels, null);
		((TextView)allChannels.findViewById(R.id.label_title)).setText(R.string.all_channels);
		// INVISIBLE, not GONE, keeps the icon's space, so the header title lines up with the
		// titles of the channel rows.
		allChannels.findViewById(R.id.medium_icon).setVisibility(View.INVISIBLE);
		// Added before setAdapter; on older Android versions addHeaderView after setAdapter
		// throws.
		list.addHeaderView(allChannels);

		list.setAdapter(new ChannelsAdapter(this));
		list.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// position counts the header row. The adapter that ListView wraps around
				// ChannelsAdapter offsets it, so position 0 gives null and position 1 gives the
				// first channel.
				Channel channel = (Channel)parent.getAdapter().getItem(position);
				// Tapping the header stores null as the current channel.
				Context.getCurrentContext().setCurrentChannel(channel);
				setResult(RESULT_OK);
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
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}

	@Override
	public void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
}
