package com.renmelia.cotweet.api.requests;

import com.renmelia.cotweet.api.Attachment;
import com.renmelia.cotweet.api.Context;
import com.renmelia.cotweet.api.EngineListener;
import com.renmelia.cotweet.api.Geo;
import com.renmelia.cotweet.api.util.DateHelper;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

/**
 * Builds one request that can send, schedule, save as a draft or act on an approval. getPath and
 * getPostParameters branch on the same fields, so a change to one must stay in step with the
 * other.
 */
public class SendMessageRequest extends Request
{
	/**
	 * The possible message types for this request.
	 */
	public static final int MESSAGE_TYPE_UPDATE = 1;
	public static final int MESSAGE_TYPE_REPLY = 2;
	public static final int MESSAGE_TYPE_DIRECT_MESSAGE = 3;
	public static final int MESSAGE_TYPE_RETWEET = 4;
	public static final int MESSAGE_TYPE_MENTION = 5;
	public static final int MESSAGE_TYPE_FACEBOOK_POST = 6;
	public static final int MESSAGE_TYPE_FACEBOOK_COMMENT = 7;
	
	/**
	 * The possible approval types for this request.
	 */
	public static final int APPROVAL_NONE = 0;
	public static final int APPROVAL_APPROVE = 1;
	public static final int APPROVAL_UPDATE = 2;
	public static final int APPROVAL_SUBMIT = 3;
	
	/**
	 * Sent only on a twitter channel. The facebook branch always sends MESSAGE_TYPE_FACEBOOK_POST,
	 * whatever is set here.
	 */
	private int messageType = MESSAGE_TYPE_UPDATE;
	private int approvalMessageType = APPROVAL_NONE;
	private boolean isDraft = false;
	/**
	 * -1 means no approver. A submit approval only goes to the submit path, and only sends
	 * assigned_to_id, when this is zero or more.
	 */
	private long approver = -1;
	/**
	 * Sent as "id" for the approve and update approvals and for drafts. 0 is sent as "0" when one
	 * of those applies.
	 */
	private long msgId = 0;
	private String message;
	private Geo geo;
	private Attachment attachment;
	private Date deliverAt;
	/**
	 * 0 means no channel. Then neither branch runs, so no channels[], message text, geo or
	 * attachment is sent.
	 */
	private long channel;
	
	/**
	 * Must not be set to null, because the twitter branch unboxes it in an if.
	 */
	private Boolean contributedEnabled = false;
	private long toTweetId = 0;
	private long importTweetId = 0;
	private long toUserId = 0;
	private String toUserName = null;
	/**
	 * Must not be set to null, because both channel branches unbox it in an if.
	 */
	private Boolean requiresCreate = false;
	private long toRecordId = 0;
	
	
	/**
	 * @return Returns the type of message that will be sent.
	 */
	public int getMessageType()
	{
		return messageType;
	}

	/**
	 * @param value - Sets the type of message that will be sent.
	 */
	public void setMessageType(int value)
	{
		messageType = value;
	}
	
	/**
     * @return Returns the type of approval to do on a message.
     */
    public int getApprovalMessageType()
    {
        return approvalMessageType;
    }

    /**
     * @param value - Sets the type of approval to do on a message.
     */
    public void setApprovalMessageType(int value) 
    {
        approvalMessageType = value;
    }
	
	/**
	 * @return True if this message is a draft, otherwise false.
	 */
	public boolean getIsDraft()
	{
		return isDraft;
	}
	
	/**
	 * @param value - Sets whether or not this message will be a draft.
	 */
	public void setIsDraft(boolean value)
	{
		isDraft = value;
	}
	
	/**
	 * @return The organization member ID for the approver of this message.
	 */
	public long getApprover()
	{
		return approver;
	}
	
	/**
	 * @param value - Sets the organization member ID for the approver of this message. 
	 */
	public void setApprover(long value)
	{
		approver = value;
	}
	
	public long getMsgId()
	{
		return msgId;
	}
	
	/**
	 * @param value - Sets the message id to alter.
	 */
	public void setMsgId(long value)
	{
		msgId = value;
	}
	
	/**
	 * @return Returns the message text currently set for sending.
	 */
	public String getMessage()
	{
		return message;
	}

	/**
	 * @param value - Sets the message text to be sent.
	 */
	public void setMessage(String value)
	{
		message = value;
	}
	
	/**
	 * @return Returns the Geo object associated with this message.
	 */
	public Geo getGeo()
	{
		return geo;
	}
	

	/**
	 * @param value -Sets the Geo object that will be sent with the message.
	 */
	public void setGeo(Geo value)
	{
		geo = value;
	}
	
	/**
	 * @return Returns an Attachment object that will be sent with the message.
	 */
	public Attachment getAttachment()
	{
		return attachment;
	}
	
	/**
	 * @param value - Sets an attachment to be sent with the message.
	 */
	public void setAttachment(Attachment value)
	{
		attachment = value;
	}
	
	/**
	 * @return Returns the date/time object if this message is to be scheduled. 
	 */
	public Date getDeliverAt()
	{
		return deliverAt;
	}
	
	/**
	 * @param value - Sets the datetime of message delivery.
	 */
	public void setDeliverAt(Date value)
	{
		deliverAt = value;
	}
	
	/**
	 * @return Returns the channel id currently associated with this message.
	 */
	public long getChannel()
	{
		return channel;
	}

	/**
	 * @param value - Sets the channel id to send with this message.
	 */
	public void setChannel(long value)
	{
		channel = value;
	}
	
	public Boolean getContributedEnabled() {
		return contributedEnabled;
	}

	public void setContributedEnabled(Boolean contributedEnabled) {
		this.contributedEnabled = contributedEnabled;
	}

	public long getToTweetId() {
		return toTweetId;
	}

	public void setToTweetId(long toTweetId) {
		this.toTweetId = toTweetId;
	}

	public long getImportTweetId() {
		return importTweetId;
	}

	public void setImportTweetId(long importTweetId) {
		this.importTweetId = importTweetId;
	}
	
	public long getToUserId() {
		return toUserId;
	}

	public void setToUserId(long toUserId) {
		this.toUserId = toUserId;
	}

	public String getToUserName() {
		return toUserName;
	}

	public void setToUserName(String toUserName) {
		this.toUserName = toUserName;
	}

	public Boolean getRequiresCreate() {
		return requiresCreate;
	}

	public void setRequiresCreate(Boolean requiresCreate) {
		this.requiresCreate = requiresCreate;
	}

	public long getToRecordId() {
		return toRecordId;
	}

	public void setToRecordId(long toRecordId) {
		this.toRecordId = toRecordId;
	}

	/**
	 * Creates an SendMessageRequest object for the specified EngineListener.
	 * @param listener - The EngineListener object that will handle the response.
	 */
	public SendMessageRequest(EngineListener listener)
	{
		super(listener);
	}
	

	/**
	 * Creates a SendMessageRequest object and sets its Context object to the specified value.
	 * @param listener - The EngineListener object that will handle the response.
	 * @param context - The Context object to be set in the request.
	 */
	public SendMessageRequest(EngineListener listener, Context context)
	{
		super(listener, context);
	}
	

	/**
	 * The approval type is checked first. An approval with deliverAt set goes to approve_schedule,
	 * not messages/schedule. A scheduled draft goes to schedule, not draft/send. A submit with a
	 * negative approver falls through to the plain routes.
	 */
	@Override
	public String getPath()
	{
	    if (approvalMessageType == APPROVAL_APPROVE){
	        return getDeliverAt() != null ? "api/2/message/approval/approve_schedule" : "api/2/message/approval/approve";
	    }
	    else if (approvalMessageType == APPROVAL_UPDATE) {
	        return "api/2/message/approval/update";
	    }
	    else if (approvalMessageType == APPROVAL_SUBMIT && getApprover() >= 0) {
	        return "api/2/message/approval/submit";
	    }
	    else if (getDeliverAt() != null)
		{
			return "api/2/messages/schedule";
		}
		else if (getIsDraft())
		{
			return "api/2/message/draft/send";
		}
		else
		{
			return "api/2/messages/post";
		}
	}
	

	@Override
	protected Map<String, String> getPostParameters()
	{
		Map<String, String> map = new HashMap<String, String>();
		
		try 
		{
			// A JSONException only leaves out the "context" key, and the rest of the map is still
			// built.
			map.put("context", Context.getCurrentContext().getUserContext().getJSONObject("context").toString());
		} 
		catch (JSONException e) 
		{
			e.printStackTrace();
		}
		
		// Several branches below may put "id". They all write msgId, so a later put only replaces
		// it with the same value, for example with approve and isDraft both set.
		if (approvalMessageType == APPROVAL_APPROVE)
		{
			map.put("id", Long.toString(msgId));
		}
		
		if (approvalMessageType == APPROVAL_UPDATE) 
		{
			map.put("id", Long.toString(msgId));
			// The update approval sends the approver even when it is still -1.
			map.put("assigned_to_id", Long.toString(approver));
		}
		
		if (approvalMessageType == APPROVAL_SUBMIT && getApprover() >= 0) {
			map.put("assigned_to_id", Long.toString(approver));
		}
		
		if (isDraft)
		{
			map.put("id", Long.toString(msgId));
		}
		
		if (getDeliverAt() != null)
		{
			map.put("deliver_at", Long.toString(DateHelper.convertToJSDate(getDeliverAt())));
		}
		
		if (getChannel() != 0)
		{
			map.put("channels[]", Long.toString(getChannel()));	
			
			// The lookup takes an int, so only the low 32 bits of the channel id reach it.
			String medium = Context.getCurrentContext().getMediumFromChannelId((int)getChannel());
			
			// Any medium other than "twitter", in any letter case, takes the facebook branch. That
			// includes a null medium, since equalsIgnoreCase(null) is false.
			if("twitter".equalsIgnoreCase(medium)){
			    setPostParametersTwitter(map);
			}else{
			    setPostParametersFacebook(map);
			}
		}
		
		
		
		return map;
	}
	/**
	 * method for setting the post parameters if a twitter channel id is specified.
	 */
	private void setPostParametersTwitter(Map<String, String>map)
	{
		map.put("update[twitter][message_type]", Integer.toString(getMessageType()));
		
		// A null or empty message leaves out the message key.
		if (getMessage() != null && getMessage().length() > 0)
		{
			map.put("update[twitter][message]", message);
		}
			
		if (getGeo() != null)
		{	
			map.put("update[twitter][lat]", Double.toString(getGeo().getLatitude()));
			map.put("update[twitter][long]", Double.toString(getGeo().getLongitude()));
		}
		
		// The attachment is sent only when isValid holds. Otherwise none of its five keys go out.
		if( getAttachment() != null && getAttachment().isValid() )
		{
			map.put("update[twitter][attachment][id]", Long.toString(getAttachment().getId()));
			map.put("update[twitter][attachment][workgroup_id]", Long.toString(getAttachment().getWorkgroupId()));
			map.put("update[twitter][attachment][organization_member_id]", Long.toString(getAttachment().getOrganizationMembershipID()));
			map.put("update[twitter][attachment][thumbnail]", getAttachment().getThumbnail());
			map.put("update[twitter][attachment][url]", getAttachment().getUrl());
		}

		if( getContributedEnabled() )
			map.put("update[twitter][contributor_enabled]", "true");

		// The import id is sent only together with requiresCreate, and only when it is non-zero.
		if( getRequiresCreate() && getImportTweetId() != 0 )
			map.put("update[twitter][import_tweet_id_str]", Long.toString(getImportTweetId()));
		
		if( getToRecordId() != 0 )
			map.put("update[twitter][in_response_to_update_id]", Long.toString(getToRecordId()));
		
		// The same id goes under both the reply key and the retweet key.
		if( getToTweetId() != 0 )
		{
			map.put("update[twitter][in_response_to_tweet_id_str]", Long.toString(getToTweetId()));
			map.put("update[twitter][retweet_of_tweet_id_str]", Long.toString(getToTweetId()));
		}

		// The same id goes under both the reply-to-user key and the direct message recipient key.
		if( getToUserId() != 0 )
		{
			map.put("update[twitter][in_response_to_user_id]", Long.toString(getToUserId()));
			map.put("update[twitter][message_recipient_id]", Long.toString(getToUserId()));
		}

		if( getToUserName() != null && getToUserName().length() > 0 )
		{
			map.put("update[twitter][in_response_to_screen_name]", getToUserName());
			map.put("update[twitter][username]", getToUserName());
		}
		
		// requires_create is a top-level key, not under update[twitter].
		if(getRequiresCreate()) {
			map.put("requires_create", "true"); 
		}
	}
	
	/**
	 * method for setting the post parameters for a non-twitter channel.
	 */
	private void setPostParametersFacebook(Map<String, String>map)
	{
		// The facebook branch ignores messageType. It also sends no contributor, import, reply,
		// retweet or recipient fields.
		map.put("update[facebook][message_type]", Integer.toString(MESSAGE_TYPE_FACEBOOK_POST));
		
		if (getMessage() != null && getMessage().length() > 0)
		{
			map.put("update[facebook][message]", message);
		}
			
		if (getGeo() != null)
		{	
			map.put("update[facebook][lat]", Double.toString(getGeo().getLatitude()));
			map.put("update[facebook][long]", Double.toString(getGeo().getLongitude()));
		}
		
		if( getAttachment() != null && getAttachment().isValid() )
		{
			map.put("update[facebook][attachment][id]", Long.toString(getAttachment().getId()));
			map.put("update[facebook][attachment][workgroup_id]", Long.toString(getAttachment().getWorkgroupId()));
			map.put("update[facebook][attachment][organization_member_id]", Long.toString(getAttachment().getOrganizationMembershipID()));
			map.put("update[facebook][attachment][thumbnail]", getAttachment().getThumbnail());
			map.put("update[facebook][attachment][url]", getAttachment().getUrl());
		}

		if(getRequiresCreate()) {
			map.put("requires_create", "true"); 
		}
	}
}
