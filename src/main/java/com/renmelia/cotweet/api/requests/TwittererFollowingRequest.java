package com.renmelia.cotweet.api.requests;

import com.renmelia.cotweet.api.Context;
import com.renmelia.cotweet.api.EngineListener;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

/**
 * Fetches who a twitterer follows, as GET parameters.
 */
public class TwittererFollowingRequest extends Request
{
	private long twittererId = 0;
	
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
	 * Creates an TwittererFollowingRequest object for the specified EngineListener.
	 * @param listener - The EngineListener object that will handle the response.
	 */
	public TwittererFollowingRequest(EngineListener listener)
	{
		super(listener);
	}
	

	/**
	 * Creates a TwittererFollowingRequest object and sets its Context object to the specified value.
	 * @param listener - The EngineListener object that will handle the response.
	 * @param context - The Context object to be set in the request.
	 */
	public TwittererFollowingRequest(EngineListener listener, Context context)
	{
		super(listener, context);
	}
	

	@Override
	public String getPath()
	{
		// For example, id 42 gives "api/1/twitterers/42/following.json". The default 0 gives
		// ".../0/following.json".
		return "api/1/twitterers/" + Long.toString(getTwittererId()) + "/following.json";
	}
	
	@Override
	protected Map<String, String> getGetParameters()
	{
		Map<String, String> map = new HashMap<String, String>();

		try 
		{
			// On a JSONException the returned map is empty.
			map.put("context", Context.getCurrentContext().getUserContext().getJSONObject("context").toString());
		} 
		catch (JSONException e) 
		{
			e.printStackTrace();
		}

		return map;
	}
}
