package com.renmelia.cotweet.api.requests;

import com.renmelia.cotweet.api.Context;
import com.renmelia.cotweet.api.EngineListener;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

/**
 * <p>TwittererAddNoteRequest class</p>
 * 
 * <p>A Request object that will result in a note
 * being added to a twitterer.</p> 
 * 
 * 
 * @see Request 
 */
public class TwittererAddNoteRequest extends Request 
{
	private long twittererId = 0;
	private String note = null;
	 
	/**
	 * Returns the current twitterer ID specified for this request.
	 * @return A long value representing the true twitterer ID.
	 */
	public long getTwittererId()
	{
		return twittererId;
	}
	 
	/**
	 * Sets the twitterer the note is added to.
	 * @param value - A long representing the twitterer ID 
	 */
	public void setTwittererId(long value)
	{
		twittererId = value;
	}

	public String getNote()
	{
		return note;
	}
	 
	/**
	 * Sets the note text to be added.
	 * @param value - A string representing the message for this request.
	 */
	public void setNote(String value)
	{
	    note = value;
	}
	 
	/**
	 * Creates a TwittererAddNoteRequest object using the specified EngineListener object.
	 * @param listener - An EngineListener to handle the server response for this request.
	 */
	public TwittererAddNoteRequest(EngineListener listener)
	{
		super(listener);
	}
	 
	/**
	 * Creates a TwittererAddNoteRequest object using the specified EngineListener and Context objects.
	 * @param listener - An EngineListener to handle the server response for this request. 
	 * @param context - The Context object for this request.
	 */
	public TwittererAddNoteRequest(EngineListener listener, Context context)
	{
		super(listener, context);
	}
	 
	@Override
	public String getPath()
	{
		// The twitterer id goes into the path under "facebookers". An id of 0 yields
		// "api/2/facebookers/0/notes/add".
		return "api/2/facebookers/" + Long.toString(getTwittererId()) + "/notes/add";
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
		
		// An id of 0 leaves out item_id, even though the path still carries "0".
		if (getTwittererId() != 0)
		{
			map.put("item_id", Long.toString(getTwittererId()));
		}
		
		// A null note leaves out message. An empty string is still sent.
		if (getNote() != null)
		{
			map.put("message", getNote());
		}
		
		// item_type is always "Twitterer".
		map.put("item_type", "Twitterer");
		return map;
	}
}
