/*
 * Lets the user pick an agent from the workgroup's members in a dialog, type a note and send the
 * assignment through an Engine whose replies come back to onResponseReceived. save() shows a
 * progress dialog and calls engine.assign. The reply always closes that dialog, and the screen
 * finishes only when ErrorHelper finds no error and the reply comes from an AssignRequest. member
 * stays null until the dialog sets it, and save() reopens the dialog instead of sending while it
 * is null.
 */
package com.renmelia.cotweet;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renmelia.cotweet.adapters.AgentsAdapter;
import com.renmelia.cotweet.api.Context;
import com.renmelia.cotweet.api.Engine;
import com.renmelia.cotweet.api.EngineListener;
import com.renmelia.cotweet.api.Member;
import com.renmelia.cotweet.api.Message;
import com.renmelia.cotweet.api.requests.AssignRequest;
import com.renmelia.cotweet.api.util.ErrorHelper;
import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Assigns the message from the "message" extra to a member of the current workgroup, with a note,
 * and returns the updated message JSON in the "message" extra.
 */
public class Assign extends Activity implements EngineListener {

	private Engine engine;
	/**
	 * Parsed from the extra in onCreate; its id, channel id and requires-create flag are passed to
	 * engine.assign.
	 */
	private Message message;
	/**
	 * Null until a row of the agent dialog is tapped; save() checks this before sending.
	 */
	private Member member;
	private AgentsAdapter adapter;
	private TextView agent;
	private EditText notes;
	/**
	 * Set by save() and cleared in onResponseReceived, so the dialog is cancelled once per
	 * request.
	 */
	private ProgressDialog progressDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.assign);

		// The Engine reports back to this activity, which is its EngineListener.
		engine = new Engine(this);

		try {
			// A parse failure is only logged.
			message = new Message(new JSONObject(getIntent().getStringExtra("message")));
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// Unknown membership ids come back as null members, which the adapter cannot show.
		List<Member> members = new ArrayList<Member>();
		for (Member m : Context.getCurrentContext().getCurrentWorkgroup().getMembers()) {
			if (m != null) {
				members.add(m);
			}
		}
		adapter = new AgentsAdapter(this, members);

		agent = (TextView)findViewById(R.id.agent);
		notes = (EditText)findViewById(R.id.notes);

		RelativeLayout agentChooser = (RelativeLayout)findViewById(R.id.agent_chooser);
		agentChooser.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				chooseAgent();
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

		Button saveButton = (Button)findViewById(R.id.save_button);
		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				save();
			}
		});
	}

	private void chooseAgent() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.select_an_agent);
		builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// which is the tapped row's index in the filtered members list the adapter was
				// built from.
				member = (Member)adapter.getItem(which);
				agent.setText(member.getDisplayName());
			}
		});
		builder.show();
	}

	private void save() {
		// Nothing can be assigned before an agent is picked.
		if (member == null) {
			chooseAgent();
			return;
		}
		Resources res = getResources();
		progressDialog = ProgressDialog.show(this, res.getString(R.string.assign),
				res.getString(R.string.please_wait_while_we) + " " + res.getString(R.string.assign).toLowerCase());
		// Returns at once; the outcome arrives later in onResponseReceived.
		engine.assign(message.getId(), notes.getText().toString(), member.getId(),
				message.getChannelId(), message.getRequiresCreate());
	}

	@Override
	public void onResponseReceived(JSONObject response) {
		// Closed for every reply, error or not, so a failed request does not leave the spinner up.
		if (progressDialog != null) {
			progressDialog.cancel();
			progressDialog = null;
		}
		try {
			// Passing true makes hasError show its own dialog for an error. Only an AssignRequest
			// reply can close the screen.
			if (!ErrorHelper.hasError(this, response, true)
					&& response.get("$CLASS").equals(AssignRequest.class)) {
				// The updated message is the first of data.items.
				JSONObject item = response.getJSONObject("data").getJSONArray("items").getJSONObject(0);
				Intent data = new Intent();
				data.putExtra("message", item.toString());
				setResult(RESULT_OK, data);
				finish();
			}
		} catch (JSONException e) {
			// A malformed reply is logged and the screen stays open, so the user can try again.
			e.printStackTrace();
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
