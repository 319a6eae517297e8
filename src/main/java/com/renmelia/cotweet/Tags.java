/*
 * Lets the user toggle tags on one message that arrives as JSON in the "message" intent extra, and
 * returns the edited message to the caller. onCreate parses the message, picks a channel when the
 * message has none, wires the list, shows a progress dialog and asks the Engine for all tags;
 * onResponseReceived fills the adapter and closes the dialog. Each row click immediately sends a
 * tag or untag call through the engine and flips the local tags list and checkmark. The Done
 * button decides the result from the shared changed flag.
 */
package com.renmelia.cotweet;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renmelia.cotweet.adapters.TagsSelectorAdapter;
import com.renmelia.cotweet.api.Channel;
import com.renmelia.cotweet.api.Context;
import com.renmelia.cotweet.api.Engine;
import com.renmelia.cotweet.api.EngineListener;
import com.renmelia.cotweet.api.Message;
import com.renmelia.cotweet.api.Tag;
import com.renmelia.cotweet.api.Workgroup;
import com.renmelia.cotweet.api.requests.SetTagRequest;
import com.renmelia.cotweet.api.requests.TagsRequest;
import com.renmelia.cotweet.api.util.ErrorHelper;
import com.flurry.android.FlurryAgent;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Tags extends Activity implements EngineListener {
	
    private Engine engine;
    private Workgroup workgroup;
    /**
     * Request code that onActivityResult matches to recognise the ChannelChooser result.
     */
    private static final int CHOOSE_CHANNEL_REQUEST = 1011;
    
	private TagsSelectorAdapter adapter;
	private TextView publishAs;
	
	private Message _message       = null;
	private List<Tag> tags         = null;
	/**
	 * Set on any row click, even one that toggles a tag back, and never reset; Done returns
	 * RESULT_OK only when it is true.
	 */
	private Boolean changed        = false;
	private Channel channel        = null;
	private Channel getChannel(){
		return channel;
	}
	/**
	 * publishAs is only looked up in the channel-chooser branch of onCreate, so this setter must
	 * not run before that assignment.
	 */
	private void setChannel(Channel value){
		channel = value;
		if(channel == null){
			publishAs.setText("");
		}else{
			publishAs.setText("@" + channel.getUsername());
		}
	}

    private ProgressDialog progressDialog;
    
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tags);
        
        Button doneButton = (Button) findViewById(R.id.done_button);
        doneButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = getIntent();
				
				// Reuses the launching intent, so its other extras go back with the updated
				// "message" JSON.
				if (changed) {
					_message.setTags(tags);
					
					intent.putExtra("message", _message.getJSONObject().toString());
					
					setResult(RESULT_OK, intent);
				} else {
					setResult(RESULT_CANCELED);
				}
				
				finish();
			}
        });
        
        _message = null;
        try {
			_message = new Message(new JSONObject(this.getIntent().getStringExtra("message")));
		} catch (JSONException e) { }
		
		// A channel id of 0 is the only case that shows the chooser row and searches for a
		// channel; otherwise channel stays null and clicks use the message's own id.
		if (_message.getChannelId() == 0)
		{
			((RelativeLayout) findViewById(R.id.tags_channel_chooser)).setVisibility(View.VISIBLE);
			RelativeLayout channelChooser = (RelativeLayout) findViewById(R.id.tags_channel_chooser);
			channelChooser.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent(Tags.this, ChannelChooser.class);
					intent.putExtra("mediumFilter", _message.getMedium());
					startActivityForResult(intent, CHOOSE_CHANNEL_REQUEST);
				}
			});
			publishAs = (TextView) findViewById(R.id.tags_channel);
			// The current context's channel wins; the workgroup's channel list is searched only
			// when that is null.
			workgroup = Context.getCurrentContext().getCurrentWorkgroup();
			setChannel(Context.getCurrentContext().getCurrentChannel());
			// Try to get a default channel
			if(getChannel() == null && workgroup != null){
				List<Channel> channels = workgroup.getChannels();
				// They should have at least one channel
				if(channels != null && channels.size() > 0){
					String medium = this.getIntent().getStringExtra("medium");
					long matchId = this.getIntent().getLongExtra("channelId", 0);
					Log.d("ComposeActivity", "Channel ID: " + matchId);
					// Takes the first match. With a "channelId" extra of 42, only the channel
					// whose id is 42 is chosen, and none if no id matches. With 0 and medium
					// "twitter", the first channel whose medium equals it ignoring case wins; a
					// null or empty medium takes the first channel.
					for(Channel item : channels){
						Log.d("ComposeActivity", "Item ID: " + item.getId());
						if(matchId > 0 && matchId == item.getId()){
							setChannel(item);
							break;
						}else if(matchId == 0 && (medium == null || medium.length() < 1 || item.getMedium().equalsIgnoreCase(medium))){
                               setChannel(item);
                               break;
                       }
					}
				}
			}
		} 
		
		tags = _message.getTags();
		adapter = new TagsSelectorAdapter(this);
		// The adapter starts with the message's existing tags checked.
		adapter.setSelectedTags(_message.getTags());
		
		ListView list = (ListView) findViewById(R.id.tags_list);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				changed = true;
				
				Tag tag = (Tag) parent.getAdapter().getItem(position);
				TagsSelectorAdapter.ViewHolder holder = (TagsSelectorAdapter.ViewHolder) view.getTag();
				// Uses the message's own channel id when no channel has been chosen. The chosen
				// channel's id is narrowed to int for the engine call.
				int channelId;
				if( channel == null){
					channelId = _message.getChannelId();
				}else{
					channelId = (int)channel.getId();
				}
				Boolean reqCreate = _message.getRequiresCreate();
				String medium = _message.getMedium();
				// The holder's checked flag is the current state, so a click removes a checked tag
				// and adds an unchecked one. When the message still requires creation, the engine
				// gets message id 0 and a Twitter origin id built from the message id; otherwise
				// it gets the real id and the tweet id. Other media use the medium id either way.
				if (holder.checked) {
					tags.remove(tag);
					if(reqCreate){
						String originId;
						if(medium.equalsIgnoreCase("twitter")){
							originId = Long.toString(_message.getId());
						}else{
							originId = _message.getMediumId();
						}
						engine.untag(0, originId, medium, tag.getId(), channelId, reqCreate);
					}else{
						String originId;
						if(medium.equalsIgnoreCase("twitter")){
							originId = _message.getTweetId();
						}else{
							originId = _message.getMediumId();
						}
						engine.untag(_message.getId(), originId, medium, tag.getId(), channelId, reqCreate);
					}
					// The row is updated in place instead of through the adapter, so holder state
					// and the tags list must change together.
					holder.checked = false;
					holder.checkmark.setImageResource(R.drawable.tag_checkmark_off);
				} else {
					tags.add(tag);
					if(reqCreate){
						String originId;
						if(medium.equalsIgnoreCase("twitter")){
							originId = Long.toString(_message.getId());
						}else{
							originId = _message.getMediumId();
						}
						engine.tag(0, originId, medium, tag.getId(), channelId, reqCreate);
					}else{
						String originId;
						if(medium.equalsIgnoreCase("twitter")){
							originId = _message.getTweetId();
						}else{
							originId = _message.getMediumId();
						}
						engine.tag(_message.getId(), originId, medium, tag.getId(), channelId, reqCreate);
					}
					holder.checked = true;
					holder.checkmark.setImageResource(R.drawable.tag_checkmark_on);
				}
			}
		});
		
		Resources res = this.getResources();
		// Shown before engine.tags() so it covers the load; onResponseReceived cancels it.
		progressDialog = ProgressDialog.show(this, res.getString(R.string.loading_tags),
				res.getString(R.string.loading_tags_message));
		
		// The engine gets this activity, which implements EngineListener.
		engine = new Engine(this);
        engine.tags();
    }
    
	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case CHOOSE_CHANNEL_REQUEST:
				TextView channelTextView = (TextView) findViewById(R.id.tags_channel);
				channel = new Channel(data.getStringExtra("channel"));
				channelTextView.setText("@" + channel.getUsername());
	        	break;
			}
		}
	}

	/**
	 * Dispatches on the "$CLASS" entry compared with the request classes. An error closes the
	 * dialog and clears the field; a TagsRequest reply fills the adapter and closes it;
	 * SetTagRequest replies are ignored. A JSONException is swallowed.
	 */
	public void onResponseReceived(JSONObject response) {
		try {
			if (ErrorHelper.hasError(this, response, true)) {
				if (progressDialog != null) {
					progressDialog.cancel();
					progressDialog = null;
				}
			} else if (response.get("$CLASS").equals(TagsRequest.class)) {
				adapter.setTags(Tag.createTagList(response));
				progressDialog.cancel();
			} else if (response.get("$CLASS").equals(SetTagRequest.class)) {
				
			}
		} catch (JSONException e) { }
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Each analytics session starts here and ends in onStop.
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}

	@Override
	public void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
}
