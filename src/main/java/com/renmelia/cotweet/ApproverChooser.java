/*
 * Lists approvers through ApproversAdapter and hands the tapped one back to the calling activity
 * with RESULT_OK, or RESULT_CANCELED with no data from the cancel button. Each start and stop of
 * the screen opens and closes one Flurry session.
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

import com.renmelia.cotweet.adapters.ApproversAdapter;
import com.renmelia.cotweet.api.Approver;
import com.flurry.android.FlurryAgent;

/**
 * Picks an approver of the current workgroup and returns its JSON in the "approver" extra.
 */
public class ApproverChooser extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.approver_chooser);

		ListView list = (ListView)findViewById(R.id.approver_list);
		list.setAdapter(new ApproversAdapter(this));
		list.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Approver approver = (Approver)parent.getAdapter().getItem(position);
				Intent data = new Intent();
				// The Approver is sent as JSON text, so the caller has to parse the extra to
				// rebuild it.
				data.putExtra("approver", approver.getJSONObject().toString());
				// setResult must come before finish(), or the caller's onActivityResult would not
				// see this result.
				setResult(RESULT_OK, data);
				finish();
			}
		});

		Button cancelButton = (Button)findViewById(R.id.cancel_button);
		cancelButton.setOnClickListener(new View.OnClickListener() {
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
		// Paired with onEndSession in onStop, so each visible period of the screen is one session.
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}

	@Override
	public void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
}
