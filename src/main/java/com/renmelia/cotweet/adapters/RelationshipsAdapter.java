/*
 * Lists how each channel relates to one Twitter user, and lets each row follow or unfollow that
 * user. setItems keeps only Twitter entries. getView shows the channel name, avatar and follow
 * state, and wires buttons that send a request through the Engine and open a progress dialog.
 * Replies arrive in onResponseReceived: a follow result shows any error and asks for a fresh list,
 * and when that list arrives it replaces the items and closes the dialog. setTwittererId must be
 * called before a button is pressed.
 */
package com.renmelia.cotweet.adapters;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.renmelia.cotweet.R;
import com.renmelia.cotweet.api.Channel;
import com.renmelia.cotweet.api.Engine;
import com.renmelia.cotweet.api.EngineListener;
import com.renmelia.cotweet.api.requests.FollowRequest;
import com.renmelia.cotweet.api.requests.TwittererFollowingRequest;
import com.renmelia.cotweet.api.util.DownloadImageTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RelationshipsAdapter extends BaseAdapter implements EngineListener {
  
  private Context      context;
  private Engine       engine;
  private JSONArray    items;
  /**
   * Sent with every follow, unfollow and refresh request; 0 until setTwittererId is called.
   */
  private long         twittererId      = 0;
  private LayoutInflater inflater;
  /**
   * Shared by both buttons; the dialog shown last is the one cancelled when the refreshed list
   * arrives.
   */
  private ProgressDialog progressDialog = null;
  
  public static class ViewHolder {
    public ImageView       avatar;
    public TextView        username;
    public ImageView       followingIcon;
    public TextView        followingText;
    public Button          followButton;
    public Button          unfollowButton;
    /**
     * Reset on every bind, so it holds the entry the row currently shows.
     */
    JSONObject             data = null;
  }
  
  public long getTwittererId() {
    return this.twittererId;
  }
  
  public void setTwittererId(long value) {
    this.twittererId = value;
  }
  
  public JSONArray getItems() {
    return this.items;
  }
  
  public void setItems(JSONArray value) {
    JSONArray filtered = new JSONArray();
    // An entry without "medium" makes getString throw, which leaves medium null, so the entry is
    // kept. For example, of the mediums "twitter", "facebook" and none, the first and third are
    // kept.
    for (int i = 0; i < value.length(); i++) {
      String medium = null;
      try {
        medium = value.getJSONObject(i).getString("medium");
      } catch (JSONException e) { }
      if (medium == null || medium.equals("twitter")) {
        try {
          filtered.put(value.getJSONObject(i));
        } catch (JSONException e) { }
      }
    }
    this.items = filtered;
    notifyDataSetChanged();
  }
  
  public RelationshipsAdapter(Context context) {
    this.context = context;
    this.inflater = LayoutInflater.from(context);
    // The adapter is its own Engine listener, so every reply comes back through
    // onResponseReceived.
    this.engine = new Engine(this);
  }
  
  public int getCount() {
    return (this.items == null) ? 0 : this.items.length();
  }
  
  public Object getItem(int position) {
    JSONObject object = null;
    if (this.items != null) {
      try {
        object = this.items.getJSONObject(position);
      } catch (JSONException e) { }
    }
    return object;
  }
  
  public long getItemId(int position) {
    long id = 0;
    Object item = this.getItem(position);
    if (item != null) {
      try {
        // A missing entry or "id" gives 0.
        id = ((JSONObject) item).getLong("id");
      } catch (JSONException e) { }
    }
    return id;
  }
  
  public View getView(int position, View view, ViewGroup parent) {
    final JSONObject relationship = (JSONObject) this.getItem(position);
    ViewHolder holder;
    
    if (view == null) {
      view = this.inflater.inflate(R.layout.cell_relationships, null);
      
      holder = new ViewHolder();
      holder.avatar = (ImageView) view.findViewById(R.id.avatar);
      holder.username = (TextView) view.findViewById(R.id.username);
      holder.followingIcon = (ImageView) view.findViewById(R.id.following_icon);
      holder.followingText = (TextView) view.findViewById(R.id.following_text);
      
      holder.followButton = (Button) view.findViewById(R.id.follow_button);
      // Listeners are attached once per inflated row. They read the entry from the button's tag,
      // which getView resets on each bind, so a recycled row acts on the entry it now shows.
      holder.followButton.setOnClickListener(new View.OnClickListener() {        
        public void onClick(View v) {
          Resources res = context.getResources();
          JSONObject relationship = (JSONObject) v.getTag();
          try {
            engine.follow(relationship.getLong("channel_id"), getTwittererId());
            // The dialog stays up until a relationship list reply cancels it.
            progressDialog = ProgressDialog.show(context, res.getString(R.string.following_), res.getString(R.string.following_message));
          } catch (JSONException e) { }
        }
      });
      
      holder.unfollowButton = (Button) view.findViewById(R.id.unfollow_button);
      holder.unfollowButton.setOnClickListener(new View.OnClickListener() {        
        public void onClick(View v) {
          Resources res = context.getResources();
          JSONObject relationship = (JSONObject) v.getTag();
          try {
            engine.unfollow(relationship.getLong("channel_id"), getTwittererId());
            progressDialog = ProgressDialog.show(context, res.getString(R.string.unfollowing_), res.getString(R.string.unfollowing_message));
          } catch (JSONException e) { }
        }
      });
      
      view.setTag(holder);
    } else {
      holder = (ViewHolder) view.getTag();
    }
    
    holder.data = relationship;
        
    try {
      holder.username.setText(relationship.getString("channel_username"));
      
      // The avatar URL comes from the matching channel in the current workgroup, not from the
      // entry.
      new DownloadImageTask(holder.avatar, .1).execute(getImageUrl(relationship.getLong("channel_id")));
      
      // Following and follower give mutual; following alone gives following; follower alone gives
      // following you; neither gives not following. Only one of the two buttons is visible.
      if (relationship.getBoolean("following")) {
        if (relationship.getBoolean("follower")) {
          holder.followingText.setText(R.string.mutually_following);
        } else {
          holder.followingText.setText(R.string.following);
        }
        
        holder.followingIcon.setImageResource(R.drawable.checked);
        
        holder.followButton.setVisibility(View.INVISIBLE);
        holder.unfollowButton.setVisibility(View.VISIBLE);
      } else {
        if (relationship.getBoolean("follower")) {
          holder.followingText.setText(R.string.following_you);
        } else {
          holder.followingText.setText(R.string.not_following);
        }
        
        holder.followingIcon.setImageResource(R.drawable.unchecked);
        
        holder.followButton.setVisibility(View.VISIBLE);
        holder.unfollowButton.setVisibility(View.INVISIBLE);        
      }
    } catch (JSONException e) { }

    // Set outside the try, so the buttons get the current entry even when a key above was missing.
    holder.followButton.setTag(relationship);
    holder.unfollowButton.setTag(relationship);
    
    return view;
  }
  
  private String getImageUrl(long channelId) {    
    // Linear search by id; null when no channel in the current workgroup matches.
    for (Channel channel : com.renmelia.cotweet.api.Context.getCurrentContext().getCurrentWorkgroup().getChannels()) {
      if (channel.getId() == channelId) {
        return channel.getImageUrl();
      }
    }
    return null;
  }
  
  public void onResponseReceived(JSONObject response) {
    try {
      if (response.get("$CLASS").equals(FollowRequest.class)) {
        if (response.has("error")) {
          AlertDialog.Builder builder = new AlertDialog.Builder(context);
          builder.setMessage(response.getString("error"));
          builder.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) { dialog.cancel(); }
          });
          builder.show();
        }
        // The list is fetched again after every follow reply, with or without an error.
        engine.twittererFollowing(getTwittererId());
      } else if (response.get("$CLASS").equals(TwittererFollowingRequest.class)) {
        // A refresh that failed keeps the list as it was; the dialog is closed either way.
        try {
          this.setItems(response.getJSONArray("data"));
        } catch (JSONException e) { }
        if (this.progressDialog != null) {
          this.progressDialog.cancel();
        }
      }
    } catch (JSONException e) { }
  }

}
