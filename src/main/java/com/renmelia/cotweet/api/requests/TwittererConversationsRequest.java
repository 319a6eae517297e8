package com.renmelia.cotweet.api.requests;

import com.renmelia.cotweet.api.Context;
import com.renmelia.cotweet.api.EngineListener;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

/**
 * A Request object that will result in a fetch of
 * the conversations of a twitterer.
 * 
 * @see Request 
 */
public class TwittererConversationsRequest extends Request 
{
	/**
	 * Used both in the path and as a body parameter.
	 */
	private long twittererId = 0;
	
	/**
	 * Returns the current twitterer ID for this request.
	 * @return A long value representing the true twitterer ID
	 */
	public long getTwittererId()
	{
		return twittererId;
	}
	
	/**
	 * Sets the twitterer whose conversations are fetched.
	 * @param value - A long value representing the twitterer ID.
	 */
	public void setTwittererId(long value)
	{
		twittererId = value;
	}
	
	/**
	 * Creates a TwittererConversationsRequest object using the specified EngineListener. 
	 * @param listener - An EngineListener to handle the server response for this request.
	 */
	public TwittererConversationsRequest(EngineListener listener)
	{
		super(listener);
	}
	
	/**
	 * Creates a TwittererConversationsRequest object using the specified EngineListener and Context objects. 
	 * @param listener - An EngineListener to handle the server response for this request.
	 * @param context - The Context object for this request.
	 */
	public TwittererConversationsRequest(EngineListener listener, Context context)
	{
		super(listener, context);
	}
	
	@Override
	public String getPath()
	{
		// An id of 0 yields "api/1/twitterers/0/conversations.json".
		return "api/1/twitterers/" + Long.toString(getTwittererId()) + "/conversations.json";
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
		
		// An id of 0 leaves out twitterer_id, though the path still carries it.
		if (getTwittererId() != 0)
		{
			map.put("twitterer_id", Long.toString(getTwittererId()));
		}
		
		return map;
	}
}
