package com.renmelia.cotweet.api.requests;

import com.renmelia.cotweet.api.Context;
import com.renmelia.cotweet.api.EngineListener;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tags one twitter item. "items" is a single JSON object, not an array, and the channel id is not
 * taken from the Context when unset.
 */
public class TagTweetRequest extends Request
{

	private long recordId = 0;
	private long tweetId = 0;
	private long channelId = 0;
	private long tagId = 0;
	private Boolean state = Boolean.FALSE;
	private Boolean requiresCreate = Boolean.FALSE;
	
	/**
	 * @return Returns the update id associated with this request.
	 */
	public long getRecordId()
	{
		return recordId;
	}

	/**
	 * 
	 * @param value - Sets the update id to associate with this request.
	 */
	public void setRecordId(long value)
	{
		recordId = value;
	}
	
	/**
	 * @return Returns the tweet id associated with this request.
	 */
	public long getTweetId()
	{
		return tweetId;
	}

	/**
	 * 
	 * @param value - Sets the tweet id to associate with this request.
	 */
	public void setTweetId(long value)
	{
		tweetId = value;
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
	 * @return Returns the tag id associated with this request. .
	 */
	public long getTagId()
	{
		return tagId;
	}

	/**
	 * 
	 * @param value - Sets the tag id to associate with this request.
	 */
	public void setTagId(long value)
	{
		tagId = value;
	}
	
	/**
	 * @return Returns the tag application state for this twitter update.
	 */
	public Boolean getTagState()
	{
		return state;
	}

	/**
	 * 
	 * @param value - Sets the tag application state for this twitter update.
	 */
	public void setTagState(Boolean value)
	{
		state = value;
	}
	
	/**
	 * @return Returns a boolean indicating whether or not the update in this request 
	 * 			requires creation in the engine.
	 */
	public Boolean getRequiresCreate()
	{
		return requiresCreate;
	}

	/**
	 * 
	 * @param value - Set a boolean indicating whether or not the update in this request 
	 * 			requires creation in the engine.
	 */
	public void setRequiresCreate(Boolean value)
	{
		requiresCreate = value;
	}
	
	/**
	 * Creates an TagTweetRequest object for the specified EngineListener.
	 * @param listener - The EngineListener object that will handle the response.
	 */
	public TagTweetRequest(EngineListener listener)
	{
		super(listener);
	}
	

	/**
	 * Creates an TagTweetRequest object for the specified EngineListener that will have the specified Context object.
	 * @param listener - The EngineListener object that will handle the response.
	 * @param context - The Context object for this request.
	 */
	public TagTweetRequest(EngineListener listener, Context context)
	{
		super(listener, context);
	}
	

	@Override
	public String getPath()
	{
		return "api/1/tags/set_individual";
	}

	
	@Override
	protected Map<String, String> getPostParameters()
	{
		Map<String, String> map = new HashMap<String, String>();
		
		try 
		{
			map.put("context", Context.getCurrentContext().getUserContext().getJSONObject("context").toString());
		} 
		catch (JSONException e) 
		{
			e.printStackTrace();
		}
		
		// A zero channel or tag id leaves out the top-level key. The items object below still
		// carries channel_id, even when it is 0.
		if (getChannelId() != 0)
		{
			map.put("channel_id", Long.toString(getChannelId()));
		}
		
		if (getTagId() != 0)
		{
			map.put("tag_id", Long.toString(getTagId()));
		}
		
		JSONObject items = new JSONObject();
		
		try 
		{
			// id and tweet_id_str are written as JSON numbers, and as 0 when unset.
			items.put("id", getRecordId());
			items.put("tweet_id_str", getTweetId());
			items.put("medium", "twitter");
			items.put("channel_id", getChannelId());
			// Written as a JSON boolean. A null value drops the key, by org.json's put.
			items.put("requires_create", getRequiresCreate());
		} 
		catch (JSONException e) 
		{
			
		}
		
		// If a put above failed, the object is sent with only the keys it got.
		map.put("items", items.toString());
		// state must not be null.
		map.put("state", getTagState().booleanValue() ? "true" : "false");
		
		return map;
	}
}
