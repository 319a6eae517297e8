package com.renmelia.cotweet.api.requests;

import com.renmelia.cotweet.api.Context;
import com.renmelia.cotweet.api.EngineListener;

import java.util.HashMap;
import java.util.Map;

/**
 * Follows or unfollows a twitterer from a channel. Both ids go only into the path.
 */
public class TwittererFollowRequest extends Request
{
	private long twittererId = 0;
	private long channelId = 0;
	/**
	 * Must not be set to null, because getPostParameters unboxes it.
	 */
	private Boolean follow = Boolean.FALSE;
	
	/**
	 * @return Returns the twitterer id associated with this request.
	 */
	public long getTwittererId()
	{
		return twittererId;
	}

	/**
	 * 
	 * @param value - Sets the twitterer id to associate with this request.
	 */
	public void setTwittererId(long value)
	{
		twittererId = value;
	}
	
	/**
	 * @return Returns the channel id associated with this request.
	 */
	public long getChannelId()
	{
		return channelId;
	}

	/**
	 * 
	 * @param value - Sets the channel id to associate with this request.
	 */
	public void setChannelId(long value)
	{
		channelId = value;
	}
	
	/**
	 * @return Returns the follow state sent with this request.
	 */
	public Boolean getFollow()
	{
		return follow;
	}

	/**
	 * 
	 * @param value - Sets the follow state sent with this request.
	 */
	public void setFollow(Boolean value)
	{
		follow = value;
	}
	
	/**
	 * Creates an TwittererFollowRequest object for the specified EngineListener.
	 * @param listener - The EngineListener object that will handle the response.
	 */
	public TwittererFollowRequest(EngineListener listener)
	{
		super(listener);
	}
	

	/**
	 * Creates a TwittererFollowRequest object and sets its Context object to the specified value.
	 * @param listener - The EngineListener object that will handle the response.
	 * @param context - The Context object to be set in the request.
	 */
	public TwittererFollowRequest(EngineListener listener, Context context)
	{
		super(listener, context);
	}
	

	@Override
	public String getPath()
	{
		// For example, channel 12 and twitterer 345 give
		// "api/1/twitterers/channel/12/following/345".
		return "api/1/twitterers/channel/" + Long.toString(getChannelId()) + "/following/" + Long.toString(getTwittererId());
	}
	
	@Override
	protected Map<String, String> getPostParameters()
	{
		Map<String, String> map = new HashMap<String, String>();

		// "follow" is the only parameter, and no context key is sent.
		map.put("follow", getFollow().booleanValue() ? "true" : "false");

		return map;
	}
}
