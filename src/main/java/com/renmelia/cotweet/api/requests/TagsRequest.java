package com.renmelia.cotweet.api.requests;

import com.renmelia.cotweet.api.Context;
import com.renmelia.cotweet.api.EngineListener;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

/**
 * Fetches the tag list. The only parameter is the context.
 */
public class TagsRequest extends Request {

	
	/**
	 * Creates a TagsRequest for the specified EngineListener.
	 * @param listener - The EngineListener that will handle the server response.
	 */
	public TagsRequest(EngineListener listener)
	{
		super(listener);
	}
	
	/**
	 * Creates a TagsRequest for the specified EngineListener and Context.
	 * @param listener - The EngineListener that will handle the server response.
	 * @param context - The Context object for this TagsRequest.
	 */
	public TagsRequest(EngineListener listener, Context context)
	{
		super(listener, context);
	}

	@Override
	public String getPath() {
		return "api/1/tags.json";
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
