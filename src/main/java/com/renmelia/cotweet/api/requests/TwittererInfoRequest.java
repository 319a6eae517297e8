package com.renmelia.cotweet.api.requests;

import com.renmelia.cotweet.api.Context;
import com.renmelia.cotweet.api.EngineListener;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * A Request object that will result in a fetch of
 * a twitterer's info by screen name.
 * 
 * @see Request 
 */
public class TwittererInfoRequest extends Request 
{
	/**
	 * Must be set before getPath, because URLEncoder.encode throws on null.
	 */
	private String screenName = null;
	
	/**
	 * Returns the screen name associated with this request.
	 * @return A String value representing the screen name.
	 */
	public String getScreenName()
	{
		return screenName;
	}
	
	/**
	 * Sets the screen name of the twitterer to fetch.
	 * @param value - A String value representing the screen name.
	 */
	public void setScreenName(String value)
	{
		screenName = value;
	}

	/**
	 * Creates a TwittererInfoRequest object using the specified EngineListener. 
	 * @param listener - An EngineListener to handle the server response for this request.
	 */
	public TwittererInfoRequest(EngineListener listener)
	{
		super(listener);
	}
	
	/**
	 * Creates a TwittererInfoRequest object using the specified EngineListener and Context objects. 
	 * @param listener - An EngineListener to handle the server response for this request.
	 * @param context - The Context object for this request.
	 */
	public TwittererInfoRequest(EngineListener listener, Context context)
	{
		super(listener, context);
	}
	
	@Override
	public String getPath()
	{
		String screenName = getScreenName();
		try {
			// Encoded so reserved characters stay inside one path segment. URLEncoder uses form
			// encoding, so "a b" becomes "a+b". UTF-8 is always supported, so the raw name kept on
			// failure is not expected to be used.
			screenName = URLEncoder.encode( getScreenName(), "UTF-8");
		} catch (UnsupportedEncodingException e) 
		{
			
		}
		
		return "api/1/twitterers/" + screenName + ".json";
	}
}
