/*
 * Binds messages to rows of cell_messages and, for Facebook comments, loads the post being replied
 * to through the engine, to which the adapter is the listener. getView fills each row through a
 * ViewHolder cached in the view's tag. For a Facebook comment it calls updateFBContext, which
 * fills the reply area from fbCache or requests the post. onResponseReceived later fills the row
 * if it still waits for that request, then stores the response in the cache. setMessages also
 * stores the list in the app-wide context.
 */
package com.renmelia.cotweet.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renmelia.cotweet.R;
import com.renmelia.cotweet.api.Engine;
import com.renmelia.cotweet.api.EngineListener;
import com.renmelia.cotweet.api.Member;
import com.renmelia.cotweet.api.Message;
import com.renmelia.cotweet.api.Tag;
import com.renmelia.cotweet.api.User;
import com.renmelia.cotweet.api.requests.FacebookMessageRequest;
import com.renmelia.cotweet.api.util.DateHelper;
import com.renmelia.cotweet.api.util.DownloadImageTask;
import com.renmelia.cotweet.ui.FlowLayout;

import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MessagesAdapter extends BaseAdapter implements EngineListener {
	
	/**
	 * Caches the row's child views so findViewById runs only when a row is first inflated; the fb
	 * fields belong to the area showing the replied-to Facebook post.
	 */
	static class ViewHolder {
		RelativeLayout fbLayout;
		TextView fbTextView;
        ImageView fbMediumIcon;
        TextView fbSentOn; 
		
		View colorBar;
		ImageView avatar;
		ImageView smallAvatar;
		TextView message;
		ImageView mediumIcon;
		TextView sentOn;
		TextView activitiesCount;
		LinearLayout activitiesLabel;
		TextView activitiesWord;
		TextView responsesCount;
		LinearLayout responsesLabel;
		TextView responsesWord;
		FlowLayout tags;
		FlowLayout tagCloud;
	}
	
	/**
	 * Callback data for one Facebook post request: the ids that were asked for and the holder of
	 * the row that asked. The row's fbLayout is tagged with this object, so a response is matched
	 * to its row by identity.
	 */
	static class FBResponse {
		long channelId;
		long messageId;
		ViewHolder holder;
	}	
		
    /**
     * Responses are kept by "channelId_messageId", e.g. "12_345", so rebinding a row for the same
     * post needs no new request. Entries are never removed while the adapter lives.
     */
    private HashMap<String, JSONObject> fbCache = new HashMap<String, JSONObject>();    
    
	/**
	 * The engine is given this adapter as listener, so its responses reach onResponseReceived.
	 */
	private Engine engine = new Engine(this);
	private Context context;
	private List<Message> messages;
	private LayoutInflater inflater;
	
	public MessagesAdapter(Context context) {
		
		this.context = context;
		this.inflater = LayoutInflater.from(context);		
	}
	
	public List<Message> getMessages() {
		return this.messages;
	}
	
	/**
	 * The list is also stored in the app-wide context before the attached view is told to redraw.
	 */
	public void setMessages(List<Message> value) {
		this.messages = value;
		
		com.renmelia.cotweet.api.Context
			.getCurrentContext()
			.setMessages(value);
		
		notifyDataSetChanged();
	}

	/* (non-Javadoc)
	 * @see android.widget.Adapter#getCount()
	 */
	@Override
	public int getCount() {
		return this.messages == null ? 0 : this.messages.size();
	}

	/* (non-Javadoc)
	 * @see android.widget.Adapter#getItem(int)
	 */
	@Override
	public Object getItem(int position) {
		return this.messages == null ? null : this.messages.get(position);
	}

	/* (non-Javadoc)
	 * @see android.widget.Adapter#getItemId(int)
	 */
	@Override
	public long getItemId(int position) {
		return this.messages == null ? 0 : this.messages.get(position).getId();
	}
	
    /**
     * Fills the reply area from a stored or fresh response. Its "data" object is parsed as a
     * Message, and the area shows the date, the Facebook logo and the text, prefixed with the
     * sender's name in bold and in the sender's colour. A response without "data" shows a failure
     * text instead.
     */
    public void updateFBContext(JSONObject data, ViewHolder holder) {
    	    	
        JSONObject dataObj;
        try {
            dataObj = data.getJSONObject("data");
            Message message = new Message(dataObj);
            
            Resources res = context.getResources();
            
            holder.fbSentOn.setText(DateHelper.format(message.getDate()));
            int drawable = res.getIdentifier("facebook_logo", "drawable", "com.renmelia.cotweet");
            holder.fbMediumIcon.setImageResource(drawable);
                        
            String html = message.getMessageHtml(false);
            
            User from = message.getFrom();
            String fromColor = Integer.toHexString(message.getFontColor(context));
            
            // toHexString gives eight digits when alpha is set, e.g. 0xFF336699 becomes "ff336699"
            // and is cut to "336699" for the HTML color attribute.
            if (fromColor.length() > 6) {
    			fromColor = fromColor.substring(fromColor.length() - 6);
    		}
            
            if (from.getUsername() != null) {
				html = "<b><font color=\"#" + fromColor + "\">"
					+ from.getUsername() + "</font></b> " + html;
			}
           
            holder.fbTextView.setText(Html.fromHtml(html));
            
            
        } catch (JSONException e) {
        	holder.fbTextView.setText("Failed to get FB post");
            e.printStackTrace();
        }

    }
    
	/**
	 * Shows "Loading..." at once, then fills the area from the cache or asks the engine. The
	 * request travels with the call and tags the row, so the response knows which row to fill
	 * and whether that row still waits for it.
	 */
	public void updateFBContext(Message message, ViewHolder holder)
	{
        holder.fbLayout.setVisibility(View.VISIBLE);
        holder.fbTextView.setText("Loading...");
        
		FBResponse resp = new FBResponse();
		resp.channelId = message.getChannelId();
		resp.messageId = message.getReplyToId();
		resp.holder = holder;
		// Tagging the layout with this request marks it as the one the row waits for; a later
		// rebinding replaces the tag.
		holder.fbLayout.setTag(resp);
		
		String key = String.format("%d_%d", resp.channelId, resp.messageId);
		
		
		if (fbCache.containsKey(key)) {			
			this.updateFBContext(fbCache.get(key), holder);			
		} else {
			// No cache entry is written here; onResponseReceived stores the response when it
			// arrives.
			engine.facebookMessage(resp.channelId, resp.messageId, resp);
		}
		
	}    

	/**
	 * Only FacebookMessageRequest responses are handled. "$CALLBACKDATA" returns the FBResponse
	 * given to facebookMessage. The row is filled, unless it has since been bound to another
	 * comment, before the response is cached.
	 */
	@Override
	public void onResponseReceived(JSONObject data) {
		
		try {			
			if (data.get("$CLASS").equals(FacebookMessageRequest.class)) {
				
				FBResponse resp = (FBResponse)data.get("$CALLBACKDATA");
				// Identity check: if the row was rebound since the request, its tag is another
				// FBResponse and the row is left alone.
				if (resp.holder.fbLayout.getTag() == resp) {
					updateFBContext(data, resp.holder);
				}
				
				// The cache key comes from the returned post's channel_id and id. These match the
				// requested channel id and reply-to id only when the server returns that same
				// post.
				JSONObject dataObj = data.getJSONObject("data");
				long channelId = dataObj.getLong("channel_id");
				long messageId = dataObj.getLong("id");
				
				String key = String.format("%d_%d", channelId, messageId);
				fbCache.put(key, data);
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}	
		
	}

	/* (non-Javadoc)
	 * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Message item = (Message)getItem(position);
		View cell = convertView;
		ViewHolder holder;
		Resources res = this.context.getResources();
		
		// A new row is inflated and its child views are looked up once into a holder stored in the
		// row's tag; a recycled row reuses that holder.
		if (cell == null) {
			cell = this.inflater.inflate(R.layout.cell_messages, null);
			
			holder = new ViewHolder();
			holder.fbLayout = (RelativeLayout)cell.findViewById(R.id.rl1);
			holder.fbTextView = (TextView)cell.findViewById(R.id.fbctx_message);
						
			holder.fbMediumIcon = (ImageView)cell.findViewById(R.id.fbctx_medium_icon);
			holder.fbSentOn = (TextView)cell.findViewById(R.id.fbctx_sent_on); 
		
			holder.colorBar = cell.findViewById(R.id.color_bar);
			holder.avatar = (ImageView)cell.findViewById(R.id.avatar);
			holder.smallAvatar = (ImageView)cell.findViewById(R.id.small_avatar);
			holder.message = (TextView)cell.findViewById(R.id.message);
			holder.mediumIcon = (ImageView)cell.findViewById(R.id.medium_icon);
			holder.sentOn = (TextView)cell.findViewById(R.id.sent_on);
			holder.tagCloud = (FlowLayout)cell.findViewWithTag(R.id.tag_cloud);
			holder.activitiesCount = (TextView)cell.findViewById(R.id.activities_count);
			holder.activitiesLabel = (LinearLayout)cell.findViewById(R.id.activities_label);
			holder.activitiesWord = (TextView)cell.findViewById(R.id.activities_word);
			holder.responsesCount = (TextView)cell.findViewById(R.id.responses_count);
			holder.responsesLabel = (LinearLayout)cell.findViewById(R.id.responses_label);
			holder.responsesWord = (TextView)cell.findViewById(R.id.responses_word);
			holder.tags = (FlowLayout)cell.findViewById(R.id.tags);
			
			cell.setTag(holder);
		} else {
			// View holder pattern, grab the cached view
			holder = (ViewHolder)cell.getTag();
		}
		// The reply area is hidden first, so a recycled row only shows Facebook context when the
		// current message is a Facebook comment.
		holder.fbLayout.setVisibility(View.GONE);
		
		if ("facebook".equalsIgnoreCase(item.getMedium()) && 
				"comment".equalsIgnoreCase(item.getPostType())	) {
			updateFBContext(item, holder);
		}
		
		holder.colorBar.setBackgroundColor(item.getHighlightColor(this.context));
		// Avatar
		User from = item.getFrom();
		// The placeholder replaces whatever image a recycled row last held before the new download
		// starts.
		holder.avatar.setImageResource(R.drawable.loading_avatar);
		if (from != null) {
			
			String url = from.getImageUrl();
			// Relative urls lack scheme and domain
			if (url != null) {
				
				if (!url.contains("://")) {
					String scheme = com.renmelia.cotweet.api.Context.getCurrentContext()
						.getUsesSecureConnection() ? "https" : "http";
					url = scheme + "://" + com.renmelia.cotweet.api.Context.getCurrentContext()
					.getApiDomain() + url;
				}
				
				new DownloadImageTask(holder.avatar, 0.1).execute(url);
			}
			holder.avatar.setVisibility(View.VISIBLE);
		} else {
			holder.avatar.setVisibility(View.GONE);
		}
		
		// Small Avatar
		User to = item.getTo();
		holder.smallAvatar.setImageResource(R.drawable.loading_avatar);
		Boolean smallAvatarShown = false;
		Boolean sameImage = false;
		// When sender and recipient share an image url, the small avatar would repeat the large
		// one, so it is left out.
		if (to != null &&
				from != null &&
				from.getImageUrl().equalsIgnoreCase(to.getImageUrl())){
					sameImage = true;
		}
		// The recipient avatar needs a name, a non-zero id and a url; otherwise the small avatar
		// is hidden.
		if (to != null && to.getName() != null && to.getId() != 0 && !sameImage) {
			
			String url = to.getImageUrl();
			// Relative urls lack scheme and domain
			if (url != null) {
				if (!url.contains("://")) {
					String scheme = com.renmelia.cotweet.api.Context.getCurrentContext()
						.getUsesSecureConnection() ? "https" : "http";
					url = scheme + "://" + com.renmelia.cotweet.api.Context.getCurrentContext()
					.getApiDomain() + url;
				}
				
				new DownloadImageTask(holder.smallAvatar, 0.1).execute(url);
				smallAvatarShown = true;
			}

		}
		if (smallAvatarShown == false)
			holder.smallAvatar.setVisibility(View.GONE);
		else
			holder.smallAvatar.setVisibility(View.VISIBLE);
		// Message
		String html = item.getMessageHtml(false);
		
		String fromColor = Integer.toHexString(item.getFontColor(context));
		
		if (fromColor.length() > 6) {
			fromColor = fromColor.substring(fromColor.length() - 6);
		}
		
		if (from != null && from.getUsername() != null) {
			html = "<b><font color=\"#" + fromColor + "\">"
				+ from.getUsername() + "</font></b> " + html;
		}
        holder.message.setText(Html.fromHtml(html));
		// Medium icon
		String medium = com.renmelia.cotweet.api.Context.getCurrentContext()
				.getMediumFromChannelId(item.getChannelId());

		// The medium known for the channel id takes precedence; the message's own medium is only a
		// fallback.
		if (medium == null)
			medium = item.getMedium();

		if (medium != null) {
			medium = medium.toLowerCase();
			// The logo is looked up by name, e.g. medium "Twitter" becomes "twitter_logo".
			int drawable = res.getIdentifier(medium + "_logo", "drawable", "com.renmelia.cotweet");
			holder.mediumIcon.setImageResource(drawable);
		}
		
		// Approval messages show who they were submitted to and by
		if (item.getMedium().equalsIgnoreCase("approval_message")) {
			String msgFooterDate,msgFooter,submittedTo,submittedBy;
			msgFooterDate = DateHelper.format(item.getDate());
			submittedTo = item.getApprovalItem().optString("approver");
			submittedBy = item.getApprovalItem().optString("created_by");
			// The footer reads: the formatted date, the approval_messagelist_footer string, the
			// approver, then "by" and the creator. optString gives an empty string for a missing
			// field.
			msgFooter = msgFooterDate + " " + res.getString(R.string.approval_messagelist_footer) + " " + submittedTo + " by " + submittedBy;
			holder.sentOn.setText(msgFooter);
		
		}
		else
		{
			if (item.getScheduledDate() == null)
				holder.sentOn.setText(DateHelper.format(item.getDate()));
			else
			{
				// Scheduled messages show the scheduled date and who scheduled it, using the "you"
				// string when the member is the current user.
				Member member = Member.fromId(item.getOrganizationMembershipId());
				Date date = DateHelper.parseDate(item.getScheduledDate());
				
				String scheduledText = DateHelper.formatSmall(date);
				scheduledText = res.getString(R.string.scheduled_for) + " " + scheduledText + " " + res.getString(R.string.by) + " ";
				scheduledText += member.getIsYou() ? res.getString(R.string.you) : member.getDisplayName();
				holder.sentOn.setText(scheduledText);
			}
		}
		// Hide/show components and word according to plural
		int activities = item.getActivitiesCount();
		holder.activitiesCount.setText(Integer.toString(activities));
		holder.activitiesLabel.setVisibility(activities > 0 ? View.VISIBLE : View.GONE);		
		// The singular string is chosen for exactly one, e.g. 1 activity, 3 activities, and the
		// text is lowercased after the resource is set.
		holder.activitiesWord.setText(activities == 1 ? R.string.activity : R.string.activities);
		holder.activitiesWord.setText(holder.activitiesWord.getText().toString().toLowerCase());
		holder.responsesCount.setText(Integer.toString(item.getResponseCount()));
		holder.responsesLabel.setVisibility(item.getResponseCount() > 0 ? View.VISIBLE : View.GONE);
		holder.responsesWord.setText(item.getResponseCount() == 1 ? R.string.response : R.string.responses);
		holder.responsesWord.setText(holder.responsesWord.getText().toString().toLowerCase());
		// Tags
		List<Tag> tags = item.getTags();
		// We need to clear up the container
		holder.tags.removeAllViews();
		if (tags != null && !tags.isEmpty()) {
			holder.tags.setVisibility(View.VISIBLE);
			Tag tag;
			TextView tagView;

			// 24dp converted to pixels, e.g. 48 on a screen with density 2.0, truncated to int.
			int tagHeight = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24.0f, res.getDisplayMetrics());
						
			for (int i = 0; i < tags.size(); i++) {
				tag = tags.get(i);
				tagView = new TextView(this.context);				
				// Each tag view wraps its text width at the fixed tag height.
				tagView.setLayoutParams(new FlowLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, tagHeight, 4, 4));

				tagView.setBackgroundResource(R.drawable.background_tag);
				tagView.setText(tag.getName());
				// The tag view carries its Tag object, so the tag can be recovered from the view.
				tagView.setTag(tag);
				tagView.setTextSize(11.0F);
				tagView.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
				tagView.setTextColor(Color.parseColor("#000000"));

				holder.tags.addView(tagView);
			}
		} else {
			holder.tags.setVisibility(View.GONE);
		}
				
		return cell;
	}

}
