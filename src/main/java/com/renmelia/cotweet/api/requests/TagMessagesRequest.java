package com.renmelia.cotweet.api.requests;

import com.renmelia.cotweet.api.Context;
import com.renmelia.cotweet.api.EngineListener;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

/**
 * Fetches the items carrying a tag, as GET parameters.
 */
public class TagMessagesRequest extends Request {
	
	private int limit;
	/**
	 * Only the first element is ever sent.
	 */
	private long[] tags;
	
	/**
	 * @return Returns the limit (number of items) set for this request.
	 */
	public int getLimit()
	{
		return limit;
	}
	
	/**
	 *
	 * @param value - The limit of number of returned items.
	 */
	public void setLimit(int value)
	{
		limit = value;
	}
	
	/**
	 * @return Returns the tag ids set for this request.
	 */
	public long[] getTags()
	{
		return tags;
	}
	
	/**
	 *
	 * @param value - The tag id filter for the request.
	 */
	public void setTags(long[] value)
	{
		tags = value;
	}
	
	/**
	 * Creates a TagMessagesRequest for the specified EngineListener.
	 * @param listener - The EngineListener that will handle the server response.
	 */
	public TagMessagesRequest(EngineListener listener)
	{
		super(listener);
	}
	
	/**
	 * Creates a TagMessagesRequest for the specified EngineListener and Context.
	 * @param listener - The EngineListener that will handle the server response.
	 * @param context - The Context object for this TagMessagesRequest.
	 */
	public TagMessagesRequest(EngineListener listener, Context context)
	{
		super(listener, context);
	}

	@Override
	public String getPath() {
		return "/api/2/tags/items.json";
	}
	
	@Override
	protected Map<String, String> getGetParameters()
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
		
		// tags must be set and non-empty. A null array throws NullPointerException and an empty
		// one throws ArrayIndexOutOfBoundsException. Only element 0 is sent.
		map.put("tag_ids[]", Long.toString(getTags()[0]));
		// A limit of zero or less leaves out the limit key.
		if(limit>0){
			map.put("limit", Integer.toString(getLimit()));
		}
		// mode is always "init".
		map.put("mode", "init");
		
		return map;
	}

}
