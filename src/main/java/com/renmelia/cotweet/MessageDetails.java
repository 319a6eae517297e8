/*
 * Shows one message from a pageable list: its author, HTML body, medium logo, footer line, tags,
 * activity history and responses, with options-menu actions to reply, retweet, quote, assign,
 * archive or delete. onCreate wires the views and picks where the list comes from. setPosition
 * range-checks an index, updates the arrows and title, and hands the message to setMessage, which
 * redraws everything and may ask the Engine for responses. Engine results come back through
 * onResponseReceived, chosen by the response's "$CLASS" entry, and results from the Tags, Assign
 * and comment Compose screens come through onActivityResult. Both paths replace the entry at the
 * current position and redraw.
 */
package com.renmelia.cotweet;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.renmelia.cotweet.api.Context;
import com.renmelia.cotweet.api.Engine;
import com.renmelia.cotweet.api.EngineListener;
import com.renmelia.cotweet.api.Member;
import com.renmelia.cotweet.api.Message;
import com.renmelia.cotweet.api.Tag;
import com.renmelia.cotweet.api.User;
import com.renmelia.cotweet.api.requests.ArchiveTweetRequest;
import com.renmelia.cotweet.api.requests.CompleteAssignmentRequest;
import com.renmelia.cotweet.api.requests.GetTweetRequest;
import com.renmelia.cotweet.api.requests.RemoveApprovalRequest;
import com.renmelia.cotweet.api.requests.ResponsesRequest;
import com.renmelia.cotweet.api.util.DateHelper;
import com.renmelia.cotweet.api.util.ErrorHelper;
import com.renmelia.cotweet.api.util.ImageHelper;
import com.renmelia.cotweet.api.util.MenuBackgroundInflaterFactory;
import com.renmelia.cotweet.api.util.StringHelper;
import com.renmelia.cotweet.ui.FlowLayout;
import com.flurry.android.FlurryAgent;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageDetails extends Activity implements EngineListener {
	/**
	 * Set while a load, delete or complete-assignment request is running; onResponseReceived
	 * cancels it when the result arrives.
	 */
	private ProgressDialog progressDialog = null;
	private Engine engine;
	private LayoutInflater inflater;
	private Button backButton;
	private ImageView upButton;
	private ImageView downButton;
	private TextView title;
	private WebView messageHtml;
	private ScrollView page;
	private ImageView mediumIcon;
	private Button inReplyToButton;
	private TextView sentOn;
	private TextView tagPlaceholder;
	private FlowLayout tagCloud;
	private LinearLayout activitiesPane;
	private LinearLayout activitiesList;
	private LinearLayout responsesPane;
	private LinearLayout responsesList;
	/**
	 * Index into messages of the shown message; only setPosition changes it, and only to a value
	 * inside the list.
	 */
	private int position;
	/**
	 * Either the current context's own list or a new one-element list; the set and remove calls
	 * below change whichever one it is.
	 */
	private List<Message> messages;
	/**
	 * Read by the options menu and every action, so it must be non-null before the menu is built.
	 */
	private Message message;
	/**
	 * Only used to choose the Facebook saved-search menu in onCreateOptionsMenu.
	 */
	private boolean isSavedSearch = false;
	/**
	 * Request codes for startActivityForResult, matched in onActivityResult.
	 */
	private static final int MESSAGE_CHANGE_TAGS = 1452;
	private static final int MESSAGE_ASSIGN = 1776;
	private static final int MESSAGE_REPLY = 1856;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.message_details);

		this.isSavedSearch = getIntent().getBooleanExtra("saved_search", false);
		engine = new Engine(this);
		inflater = LayoutInflater.from(this);

		backButton = (Button) findViewById(R.id.back_button);
		backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		
		upButton = (ImageView) findViewById(R.id.up_button);
		upButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				navigate(-1);
			}
		});
		
		downButton = (ImageView) findViewById(R.id.down_button);
		downButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				navigate(1);
			}
		});
		
		ImageView infoButton = (ImageView) findViewById(R.id.info_button);
		infoButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(MessageDetails.this, Profile.class);
				// Profile receives the medium and the author's JSON, so it can show the author
				// without looking them up by name.
				intent.putExtra("medium", message.getMedium());

				intent.putExtra("profile", message.getFrom().getJSONObject().toString());
				startActivity(intent);
			}
		});
		
		inReplyToButton = (Button) findViewById(R.id.in_reply_to_button);
		inReplyToButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(MessageDetails.this, MessageDetails.class);
				// Opens a second copy of this screen in its single-tweet mode, which fetches the
				// parent tweet by id.
				intent.putExtra("tweetId", message.getInReplyToStatusId());
				startActivity(intent);
			}
		});
		
		RelativeLayout tagButton = (RelativeLayout) findViewById(R.id.tag_button);
		tagButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(MessageDetails.this, Tags.class);
				intent.putExtra("message", message.getJSONObject().toString());
				// The edited message comes back in onActivityResult under MESSAGE_CHANGE_TAGS.
				startActivityForResult(intent, MESSAGE_CHANGE_TAGS);
			}
		});
	
		title = (TextView) findViewById(R.id.title);

		page = (ScrollView) findViewById(R.id.page);
		messageHtml = (WebView) findViewById(R.id.message);
		mediumIcon = (ImageView) findViewById(R.id.medium_icon);
		sentOn = (TextView) findViewById(R.id.sent_on);
		tagCloud = (FlowLayout) findViewById(R.id.tag_cloud);
		tagPlaceholder = (TextView) findViewById(R.id.tag_placeholder);

		// Catches every link tapped in the message body. A Twitter username is tried first and a
		// Facebook one second; a match opens Profile, and anything else goes to an external
		// ACTION_VIEW. Returning true stops the WebView from loading the link itself.
		messageHtml.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				String medium = null;
				String username = User.extractTwitterUsername(url);
				if (username == null) {
					username = User.extractFacebookUsername(url);
					if (username != null)
						medium = "facebook";
				} else
					medium = "twitter";

				if (medium != null) {
					Intent intent = new Intent(MessageDetails.this, Profile.class);
					intent.putExtra("username", username);
					intent.putExtra("medium", medium);
					startActivity(intent);
				} else {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					startActivity(intent);
				}
				return true;
			}
		});
		
		activitiesPane = (LinearLayout) findViewById(R.id.activities_pane);
	
		activitiesList = (LinearLayout) findViewById(R.id.activities_list);

		responsesPane = (LinearLayout) findViewById(R.id.responses_pane);
		responsesList = (LinearLayout) findViewById(R.id.responses_list);

    	// A positive tweetId loads that single tweet asynchronously, and the list is built in
    	// onResponseReceived. A "message" extra (a response) is shown alone. Otherwise the
    	// context's message list is paged, starting at the "position" extra, which defaults to 0.
    	long tweetId = getIntent().getLongExtra("tweetId", 0);
    	if (tweetId > 0) {
    		// The action bar builds the menu before the tweet arrives: an empty message gets the
    		// default menu, as the tweet will.
    		message = new Message();
    		// The tweet is requested on the default Twitter channel's id, passed as a string;
    		// onResponseReceived closes the dialog and shows the tweet.
    		progressDialog = ProgressDialog.show(this, getResources().getString(R.string.loading_user), getResources().getString(R.string.loading_user_message));
    		engine.getTweet(tweetId, Long.toString(Context.getCurrentContext().getDefaultTwitterChannel().getId()));
    	}
    	else if (getIntent().hasExtra("message")) {
    		messages = new ArrayList<Message>();
    		messages.add(new Message(getIntent().getStringExtra("message")));
    		setPosition(0);
    	}
    	else {
			messages = Context.getCurrentContext().getMessages();
			// An out-of-range position is ignored by setPosition, so setMessage is never called
			// and the page is not filled.
			setPosition(getIntent().getIntExtra("position", 0));
    	}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		// A reply that fails to parse is dropped silently, and the screen keeps the old message.
		case MESSAGE_CHANGE_TAGS:
			if (resultCode == RESULT_OK) {
				Message message = null;
				try {
					message = new Message(new JSONObject(data.getStringExtra("message")));
				} catch (JSONException e) {
				}
				if (message != null) {
					// Replacing the entry at position means paging away and back shows the updated
					// copy, not the stale one.
					messages.set(position, message);
					setMessage(message);
				}
			}
			break;
		case MESSAGE_ASSIGN:
			if (resultCode == RESULT_OK) {
				try {
					// Assigns the field directly, unlike the other two cases; setMessage assigns
					// it again in any case.
					this.message = new Message(new JSONObject(data.getStringExtra("message")));
					if (this.message != null) {
			            messages.set(position, this.message);
			            setMessage(this.message);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			break;
		// Only composeFBComment starts Compose with this code. A result without a "message" extra
		// leaves the current display as it is.
		case MESSAGE_REPLY:
			if (resultCode == RESULT_OK) {
				try {
					String msg = data.getStringExtra("message");
					if(msg != null) {
						Message message = new Message(new JSONObject(msg));
						messages.set(position, message);
						setMessage(message);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			break;
		}
	}

	/**
	 * The compose overloads default to retweet false and channel id 0. Compose always gets the
	 * current message's medium.
	 */
	private void compose(String message) {
		compose(message, false);
	}

	private void compose(String message, Boolean retweet) {
		compose(message, retweet, 0);
	}

	private void compose(String message, Boolean retweet, long channelId) {
		Intent intent = new Intent(this, Compose.class);
		intent.putExtra("message", message);
		intent.putExtra("retweet", retweet);
		intent.putExtra("medium", this.message.getMedium());
		// A channel id of zero or less adds no extra, so Compose receives no "channelId" at all.
		if (channelId > 0)
			intent.putExtra("channelId", channelId);
		startActivity(intent);
	}

	/**
	 * Sends an approval message's text, id, channel, medium, approver id and list position to
	 * Compose. If the message's JSON has no twitter.attachment object, the JSONException is logged
	 * and Compose starts without an attachment.
	 */
	private void composeApprovalMessage() {
		Intent intent = new Intent(this, Compose.class);
		try {
			String attachment = this.message.getJSONObject().getJSONObject("twitter").getJSONObject("attachment").toString();
			intent.putExtra("attachment", attachment);
		} catch (JSONException ex) {
			ex.printStackTrace();
		}
		intent.putExtra("msgId", this.message.getId());
		intent.putExtra("position", position);
		intent.putExtra("message", this.message.getMessage());
		intent.putExtra("channelId", (long) this.message.getChannelId());
		intent.putExtra("medium", this.message.getMedium());
		intent.putExtra("approverId", this.message.getApprovalItem().optString("approver_agent_id"));
		startActivity(intent);
	}

	/**
	 * Started for a result so the updated post comes back through onActivityResult under
	 * MESSAGE_REPLY.
	 */
	private void composeFBComment(long channelId, String mediumId, long messageId) { 
		Intent intent = new Intent(this, Compose.class);
		intent.putExtra("composeType", "FBPOST_COMMENT");
		intent.putExtra("mediumId", mediumId);
		intent.putExtra("msgId", messageId);
		intent.putExtra("channelId", channelId);
		startActivityForResult(intent, MESSAGE_REPLY);
	}
	
	private void reply(Boolean toAll) {
		// A direct message is answered to its first recipient, with "@" turned into "d ": "@alice"
		// gives "d alice ". It uses the message's own channel. With no recipients, nothing
		// happens.
		if (message.getMessageType() == Message.MESSAGE_TYPE_DIRECT_MESSAGE) {
			if (message.getRecipients().size() > 0)
				compose(message.getRecipients().get(0).replace("@", "d ") + " ", false, message.getChannelId());
		} 
		else {
			if ("facebook".equalsIgnoreCase(message.getMedium())) {
				String postType = message.getPostType();
				if ("post".equalsIgnoreCase(postType) || "comment".equalsIgnoreCase(postType)) {
					//since this is a comment back to the post, make sure we send back the original post id
					String mediumId = message.getMediumId();
					if ("comment".equalsIgnoreCase(postType)) {
						// The comment's id is cut at its last underscore: "12_34_56" becomes
						// "12_34".
						int last = mediumId.lastIndexOf("_");
						mediumId = mediumId.substring(0, last);
					}
					composeFBComment(message.getChannelId(), mediumId, message.getId());
				}
			}
			else {
				// Reply-to-all joins every recipient with spaces, so ["@a", "@b"] gives "@a @b ".
				// The trailing space leaves the cursor after the names. Facebook messages of any
				// other post type do nothing.
				if (toAll)
					compose(StringHelper.join(message.getRecipients().toArray(), " ") + " ");
				else if (message.getRecipients().size() > 0)
					compose(message.getRecipients().get(0) + " ");
			}
		}
	}

	private void quote() {
		// Quote prefixes " /via @", while retweet below uses " via @" and sets the retweet flag.
		compose(message.getMessage() + " /via @"
				+ message.getFrom().getUsername());
	}

	private void retweet() {
		compose(message.getMessage() + " via @"
				+ message.getFrom().getUsername(), true);
	}

	private void assign() {
		Intent intent = new Intent(this, Assign.class);
		intent.putExtra("message", message.getJSONObject().toString());
		startActivityForResult(intent, MESSAGE_ASSIGN);
	}

	private void archive() {
		long updateId = message.getId();
		long channelId = message.getChannelId();
		// The result is handled in onResponseReceived's ArchiveTweetRequest branch, which drops
		// the message from the list and closes this screen.
		engine.archiveTweet(updateId, channelId, true);
	}
	
	private void delete() {
		// The request goes out before the dialog is shown; the RemoveApprovalRequest branch of
		// onResponseReceived cancels the dialog, removes the entry and finishes.
		engine.removeApproval(message.getId());
		progressDialog = ProgressDialog.show(this, getString(R.string.deleting), getString(R.string.please_wait_approval_Message_delete));
	}
	
	private void navigate(int amount) {
		// Steps past either end are ignored by setPosition: at position 0, the up button does
		// nothing.
		setPosition(position + amount);
	}
	
	/**
	 * Redraws every part of the page from value, so it is called after each navigation and each
	 * server or screen result that replaces the message.
	 */
	public void setMessage(Message value) {
		message = value;

		page.setVisibility(View.VISIBLE);
		
		Resources res = getResources();
		
		User from = message.getFrom();
		
		ImageView avatar = (ImageView) findViewById(R.id.avatar);
		avatar.setImageBitmap(ImageHelper.getImageBitmap(from.getImageUrl(), .2));
		
		TextView name = (TextView) findViewById(R.id.name);
		name.setText(from.getName());
		
		TextView username = (TextView) findViewById(R.id.username);
		username.setText("@" + from.getUsername());
		
		messageHtml.loadDataWithBaseURL(null, message.getMessageHtml(), "text/html", "UTF-8", null);
		// The medium for the channel id is preferred, and the message's own medium is the
		// fallback. The logo is looked up by name, so "Twitter" loads the drawable twitter_logo.
		String medium = Context.getCurrentContext().getMediumFromChannelId(message.getChannelId());
		if(medium == null)
			medium = message.getMedium();
		if (medium != null)
		{
			medium = medium.toLowerCase();
			mediumIcon.setImageResource(res.getIdentifier(medium + "_logo", "drawable", "com.renmelia.cotweet"));
		}
		
		// The footer has three forms: an approval line, a sent date with an optional recipient, or
		// a scheduled line naming who scheduled it.
		String send = "";
		if(message.getMedium().equalsIgnoreCase("approval_message")) {
			String msgFooterDate = DateHelper.format(message.getDate()); 
			String submittedTo = message.getApprovalItem().optString("approver");
			String submittedBy = message.getApprovalItem().optString("created_by");
			send = msgFooterDate + " " + res.getString(R.string.approval_messagelist_footer) + " " + submittedTo + " by " + submittedBy;
			
		}
		else if (message.getScheduledDate() == null) {
			if (message.getDate() != null) {
				// Gives text such as "Mar 5 3:07 PM".
				DateFormat formatter = new SimpleDateFormat("MMM d h:mm a");
				send += formatter.format(message.getDate());
			}
			// The literal string "null" is treated like a missing name, so no "to null" is shown.
			if (message.getInReplyToScreenName() != null
					&& !message.getInReplyToScreenName().equals("null")) {
				if (send.length() > 0)
					send += " ";
				send += res.getString(R.string.to) + " "
						+ message.getInReplyToScreenName();
			}
		} else {
			Member member = Member.fromId(message.getOrganizationMembershipId());
			Date date = DateHelper.parseDate(message.getScheduledDate());
			String schDate = DateHelper.formatSmall(date);
			send = res.getString(R.string.scheduled_for) + " " + schDate + " "
					+ res.getString(R.string.by) + " "
					+ (member.getIsYou() ? res.getString(R.string.you) : member.getDisplayName());
			}
		sentOn.setText(send);
		
		updateTagCloud(message.getTags());

		// Both lists are cleared before refilling so rows from the previous message do not remain.
		activitiesList.removeAllViews();
		if (message.getActivitiesCount() > 0) {
	        setActivities(message.getSortedActivities());
			activitiesPane.setVisibility(View.VISIBLE);
		} else
			activitiesPane.setVisibility(View.GONE);
		
		responsesList.removeAllViews();
		if (message.getResponseCount() > 0) {
			responsesPane.setVisibility(View.VISIBLE);
			// Responses load in the background; onResponseReceived fills responsesList when they
			// arrive.
			engine.responses(message);
		} else
			responsesPane.setVisibility(View.GONE);
		
		inReplyToButton.setVisibility(message.getInReplyToStatusId() > 0 ? View.VISIBLE : View.GONE);
	}

	/**
	 * Clears and rebuilds one TextView per tag, in list order. With a null list the cloud is only
	 * cleared and the placeholder is left as it was.
	 */
	public void updateTagCloud(List<Tag> tags) {
		tagCloud.removeAllViews();
		if (tags != null) {
			Resources res = getResources();
			
			// The placeholder follows the current message's tag count. INVISIBLE keeps its space,
			// so the layout does not jump.
			tagPlaceholder.setVisibility(message.getTags().size() > 0 ? View.INVISIBLE : View.VISIBLE);
			// A 28dp tag height in pixels: on a screen with density 2.0 this is 56.
			int tagHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 28, res.getDisplayMetrics());
			for (int i = 0; i < tags.size(); i++) {
				Tag tag = tags.get(i);
				TextView textView = new TextView(this);
				textView.setLayoutParams(new FlowLayout.LayoutParams(FlowLayout.LayoutParams.WRAP_CONTENT, tagHeight, 4, 4));
				textView.setBackgroundResource(R.drawable.background_tag);
				textView.setText(tag.getName());
				// The Tag object is kept on its view for later lookup.
				textView.setTag(tag);
				textView.setTextSize(13);
				textView.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
				textView.setTextColor(Color.parseColor("#000000"));
				tagCloud.addView(textView);
			}
		}
	}

	/**
	 * Handles every Engine result for this screen, chosen by the request class stored under
	 * "$CLASS". An error is reported by ErrorHelper, and any open dialog is closed and forgotten.
	 */
	public void onResponseReceived(JSONObject response) {
		try {
			if (ErrorHelper.hasError(this, response, true)) {
				if (progressDialog != null)
					(progressDialog).cancel();
				progressDialog = null;
			} else if (response.get("$CLASS").equals(ArchiveTweetRequest.class)) {
				Toast.makeText(this, R.string.archived, Toast.LENGTH_SHORT).show();
				// Removes the entry from the list before closing; when the list is the context's,
				// the calling list no longer holds the archived message.
				messages.remove(position);
				finish();
			} else if (response.get("$CLASS").equals(GetTweetRequest.class)) {
				progressDialog.cancel();
				// Wraps the fetched tweet in a fresh one-element list, so navigation is disabled
				// and the title reads "1 of 1".
				messages = new ArrayList<Message>();
				messages.add(new Message(response));
				setPosition(0);
			} else if (response.get("$CLASS").equals(ResponsesRequest.class)) {
				responsesList.removeAllViews();
				setResponses(Message.createMessageList(response));

			} else if (response.get("$CLASS").equals(CompleteAssignmentRequest.class)) {
				progressDialog.cancel();
				JSONArray items = response.getJSONObject("data").getJSONArray("items");
				// The first element of data.items is the updated message. It replaces the current
				// entry and is redrawn, which rebuilds the activity list without the checkbox.
				Message message = new Message(items.getJSONObject(0));
				messages.set(position, message);
				setMessage(message);
			} else if (response.get("$CLASS").equals(RemoveApprovalRequest.class)){
				progressDialog.cancel();
				messages.remove(position);
				finish();
			}

		} catch (JSONException ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * First pass decides whether the current user can complete an assignment. Second pass draws
	 * one row per activity, with the complete checkbox row drawn last. JSONExceptions are logged;
	 * each row has its own try, so one bad row is skipped and the rest still draw.
	 */
	private void setActivities(JSONArray activities) {
		try {
			 JSONObject canCompleteItem = null;
		     boolean canComplete = false;
	         for (int i = 0; i < activities.length(); i++) {
		            JSONObject item = activities.getJSONObject(i);
		            // Assignment events are read in order, and the latest one wins. Assigned to
		            // you, then completed, gives false. Completed, then reassigned to you, gives
		            // true.
		            if (item.getString("activityType").equals("assignment")) {
		            	if (item.getString("type").equalsIgnoreCase("ItemAssignment")) {
		            	    Member assignedTo = Member.fromId(item.getInt("assigned_to_id"));
		            	    canComplete = assignedTo.getIsYou();
   	            	        // Copied through toString so that changing its "type" below does not
   	            	        // alter the original entry in activities.
   	            	        canCompleteItem = new JSONObject(item.toString());
		            	}
		            	else if (item.getString("type").equalsIgnoreCase("ItemCompletion")) canComplete = false;
		            }
         	}
	         	
         	if (canComplete) {
        		canCompleteItem.put("type", "$ItemCanComplete");
        		// Appends to the array that was passed in. The checkbox row is therefore drawn
        		// last, and activities.length() below includes it.
        		activities.put(canCompleteItem);
         	}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Resources res = getResources();
		for (int i = 0; i < activities.length(); i++) {
			try {
				TextView view;
		
				boolean skip = false;
				JSONObject item = activities.getJSONObject(i);
				view = (TextView) inflater.inflate(R.layout.cell_actvitity, null);

				String label = "";
				Date date = null;

				if (item.getString("activityType").equals("note")) {
					Member member = Member.fromId(item.getInt("organization_membership_id"));
					// A note reads "<b>name:</b> text", with "you" for the current member.
					label = "<b>"
							+ (member.getIsYou() ? res.getString(R.string.you) : member.getDisplayName())
							+ ":</b> " + item.getString("message");
					date = DateHelper.parseDate(item.getString("created_at"));
				} else if (item.getString("activityType").equals("assignment")) {
					date = DateHelper.parseDate(item.getString("created_at"));
					Member assignedBy = Member.fromId(item.getInt("assigned_by_id"));
					Member assignedTo = Member.fromId(item.getInt("assigned_to_id"));
					label = "<b>"
							+ (assignedBy.getIsYou() ? res.getString(R.string.you) : assignedBy.getDisplayName())
							+ "</b> ";
					if (item.getString("type").equalsIgnoreCase("ItemAssignment")) {
						// An assignment made by the assignee to themselves reads as a follow-up
						// mark; otherwise it names the assignee.
						if (assignedBy.equals(assignedTo))
							label += res.getString(R.string.marked_this_message_for_follow_up);
						else
							label += res.getString(R.string.assigned_this_message_to) + " "
									+ assignedTo.getDisplayName();
					}
					else if (item.getString("type").equalsIgnoreCase("ItemCompletion"))
						label = "Completed by " + label;
					else if (item.getString("type").equalsIgnoreCase("$ItemCanComplete")) {
						// The synthetic completion row gets a fixed label and no date, and skip
						// sends it to the checkbox branch.
						label = "Complete Assignment";
						skip = true;
						date = null;
					}
				}
				
				if (date != null) {
					// The colour resource is ARGB, and substring(2) drops the alpha byte:
					// 0xFF888888 gives "ff888888", then "888888". The date is joined to the label
					// with a separator.
					label += "<font color=\"#"
            				+ Integer.toHexString(res.getColor(R.color.activityLightTextColor)).substring(2) + "\""
            				+ "> &#150 "
            				+ DateHelper.format(date) + "</font>";
				}
				
				if(!skip) {
					view.setText(Html.fromHtml(label));
					
					// Rows get single, top, middle or bottom backgrounds, so three rows draw as
					// top, middle, bottom. The appended checkbox row counts in length(), so the
					// text row just before it is drawn as middle.
					if (activities.length() == 1)
						view.setBackgroundResource(R.drawable.activity_table_single);
					else if (i == 0)
						view.setBackgroundResource(R.drawable.activity_table_top);
					else if (i == (activities.length() - 1))
						view.setBackgroundResource(R.drawable.activity_table_bottom);
					else
						view.setBackgroundResource(R.drawable.activity_table_middle);

					activitiesList.addView(view);
				}
				else {
					LinearLayout chkView = (LinearLayout) inflater.inflate(R.layout.cell_activity_checked, null);
					CheckBox chkBox = (CheckBox) chkView.findViewById(R.id.assignmentChkBox);
					chkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {	
						@Override
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
							// Only checking sends the request; unchecking does nothing. The result
							// is handled in the CompleteAssignmentRequest branch of
							// onResponseReceived.
							if (isChecked) {
								progressDialog = ProgressDialog.show(MessageDetails.this, getResources().getString(R.string.complete_assignment), getResources().getString(R.string.complete_assignment_message));
								engine.completeAssignment(message.getId(), message.getChannelId());
							}
						}
					});
					TextView txtView = (TextView) chkView.findViewById(R.id.assignmentLabel);
					txtView.setText(label);
					activitiesList.addView(chkView);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Draws one row per response, using the same single, top, middle and bottom backgrounds as the
	 * activity list.
	 */
	private void setResponses(List<Message> list) {
		Resources res = getResources();
		for (int i = 0; i < list.size(); i++) {
			Message item = list.get(i);
			LinearLayout view = (LinearLayout) inflater.inflate(
					R.layout.cell_response, null);
			view.setTag(item);

			String label = "<b>";

			// An author id of zero or less is shown as the "you" string instead of a username.
			if (item.getFrom().getId() > 0)
				label += item.getFrom().getUsername();
			else
				label += res.getString(R.string.you);

			String channelUsername = item.getChannelUsername();
			// With a channel username the label reads "<b>name</b> responded via <b>@channel</b>".
			if (channelUsername != null)
				label += "</b> " + res.getString(R.string.responded_via) + " "
						+ "<b>@" + item.getChannelUsername() + "</b>";
			else
				label += "</b> ";
			
			((TextView) view.findViewById(R.id.label)).setText(Html.fromHtml(label));
			((TextView) view.findViewById(R.id.message)).setText(Html.fromHtml(item.getMessageHtml(false)));
			((ImageView) view.findViewById(R.id.medium_icon)).setImageResource(res.getIdentifier(item.getMedium().toLowerCase() + "_logo", "drawable", "com.renmelia.cotweet"));
			((TextView) view.findViewById(R.id.sent_on)).setText(DateHelper.format(item.getDate()));
			
			if (list.size() == 1)
				view.setBackgroundResource(R.drawable.responses_table_single);
			else if (i == 0)
				view.setBackgroundResource(R.drawable.responses_table_top);
			else if (i == (list.size() - 1))
				view.setBackgroundResource(R.drawable.responses_table_bottom);
			else
				view.setBackgroundResource(R.drawable.responses_table_middle);
			
			view.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Each row holds its Message as its view tag. A tap opens this screen in
					// single-message mode through the "message" extra.
					Message message = (Message) v.getTag();
					Intent intent = new Intent(MessageDetails.this, MessageDetails.class);
					intent.putExtra("message", message.getJSONObject().toString());
					startActivity(intent);
				}
			});
			
			responsesList.addView(view);
		}
	}

	/**
	 * A null list or an out-of-range index is ignored, with no change to position or the screen.
	 * For position 2 in a list of 10, the title reads "3 of 10"; up is disabled at 0 and down at
	 * the last index.
	 */
	public void setPosition(int position) {
		if (messages != null && position >= 0 && position < messages.size()) {
			this.position = position;

			Resources res = getResources();
			upButton.setImageResource(position == 0 ? R.drawable.arrow_button_up_disabled : R.drawable.arrow_button_up_default);
			downButton.setImageResource(position >= messages.size() - 1 ? R.drawable.arrow_button_down_disabled : R.drawable.arrow_button_down_default);
			title.setText((position + 1) + " " + res.getString(R.string.of) + " " + messages.size());

			setMessage(messages.get(position));
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Chooses the menu from the current message. Approval messages get the approval menu,
		// Facebook saved searches the search menu, and Facebook posts or comments the post menu.
		// Everything else, including other Facebook post types, gets the default menu.
		MenuInflater inflater = getMenuInflater();
		int menuId = R.menu.message_detail;
		if("approval_message".equalsIgnoreCase(message.getMedium()))
			menuId = R.menu.message_detail_approval;
		else if ("facebook".equalsIgnoreCase(message.getMedium())) {
			if (this.isSavedSearch) {
				// facebook saved search
				menuId = R.menu.message_detail_fb_search;
			}
			else {
				String postType = message.getPostType();
				if("post".equalsIgnoreCase(postType) || "comment".equalsIgnoreCase(postType))
					menuId = R.menu.message_detail_post;
			}
		}
		inflater.inflate(menuId, menu);
		// Installs MenuBackgroundInflaterFactory on this activity's layout inflater.
		getLayoutInflater().setFactory(new MenuBackgroundInflaterFactory(this));
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Each handled item returns true; any other id is passed to the superclass.
		switch (item.getItemId()) {
		case R.id.compose:
			composeApprovalMessage();
			break;
		case R.id.reply:
			reply(false);
			break;
		case R.id.reply_to_all:
			reply(true);
			break;
		case R.id.retweet:
			retweet();
			break;
		case R.id.quote:
			quote();
			break;
		case R.id.assign:
			assign();
			break;
		case R.id.archive:
			archive();
			break;
		case R.id.delete:
			delete();
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	
	@Override
	public void onStart() {
		// The Flurry session is opened here and closed in onStop, so it spans the time the screen
		// is visible.
		super.onStart();
		
		// Flurry - Start session
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}
	
	@Override
	public void onStop() {
		super.onStop();
		
		// Pairs with onStartSession in onStart.
		FlurryAgent.onEndSession(this);
	}
}
