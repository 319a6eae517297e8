package com.renmelia.cotweet.api.requests;

import com.renmelia.cotweet.api.Context;
import com.renmelia.cotweet.api.EngineListener;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sets or clears one tag on one item. Here "items" is a JSON array holding one object, and the
 * origin id key depends on the medium.
 */
public class SetTagRequest extends Request
{
	/**
	 * Passed to setTagState and sent as "true" or "false".
	 */
	public static final Boolean ADD_TAG   = Boolean.TRUE;
	public static final Boolean REMOVE_TAG = Boolean.FALSE;
	
	private long recordId = 0;
	private long channelId = 0;
	private long tagId = 0;
	private Boolean state = Boolean.FALSE;
	private Boolean requiresCreate = Boolean.FALSE;
	/**
	 * Must not be set to null, because getItems calls equalsIgnoreCase on it.
	 */
	private String medium = "";
	private String originId = "";
	
	public String getMedium() {
		return medium;
	}


	public void setMedium(String medium) {
		this.medium = medium;
	}


	public String getOriginId() {
		return originId;
	}


	public void setOriginId(String originId) {
		this.originId = originId;
	}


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
	 * @return Returns the channel id associated with this request.
	 */
	public long getChannelId()
	{
		// A channel id of zero or less falls back to the current Context's channel. The lookup
		// runs on every call, and getPostParameters calls this twice.
		if (channelId <= 0)
		{
			return Context.getCurrentContext().getCurrentChannel().getId();
		}
		else
		{
			return channelId;
		}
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
	 * @param value - Sets the tag application state for this update.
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
	
	public JSONArray getItems() {
		JSONArray items_array = new JSONArray();
		JSONObject items_obj = new JSONObject();
		try {
			// "facebook" in any letter case uses medium_id. Every other medium, including the
			// empty default, uses tweet_id_str.
			String origin_id_key = getMedium().equalsIgnoreCase("facebook") ? "medium_id" : "tweet_id_str";
			String requires_create = Boolean.toString(getRequiresCreate());
			// With a record id of zero or less, null is put, and org.json drops the key instead of
			// writing null.
			items_obj.put("id", (getRecordId() > 0) ? getRecordId() : null);
			items_obj.put(origin_id_key, getOriginId());
			items_obj.put("medium", getMedium());
			items_obj.put("channel_id", getChannelId());
			// Sent as the string "true" or "false" here, not as a JSON boolean.
			items_obj.put("requires_create", requires_create);
		} catch (JSONException e) {}
		items_array.put(items_obj);
		return items_array;
	}
	
	
	/**
	 * Creates an SetTagRequest object for the specified EngineListener.
	 * @param listener - The EngineListener object that will handle the response.
	 */
	public SetTagRequest(EngineListener listener)
	{
		super(listener);
	}
	

	/**
	 * Creates an SetTagRequest object for the specified EngineListener that will have the specified Context object.
	 * @param listener - The EngineListener object that will handle the response.
	 * @param context - The Context object for this request.
	 */
	public SetTagRequest(EngineListener listener, Context context)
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
		
		//items must be an array.
		map.put("items", getItems().toString());
		// state must not be null. For example, Boolean.TRUE is sent as "true".
		map.put("state", getTagState().toString().toLowerCase());
		map.put("tag_id", Long.toString(getTagId()));
		
		try 
		{
			map.put("context", Context.getCurrentContext().getUserContext().getJSONObject("context").toString());
		} 
		catch (JSONException e) 
		{
			e.printStackTrace();
		}
		
		map.put("channel_id", Long.toString(getChannelId()));
		
		return map;
	}
}
