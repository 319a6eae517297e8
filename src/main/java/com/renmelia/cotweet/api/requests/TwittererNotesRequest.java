/*
 * Builds the request for a twitterer's notes. The path carries the twitterer id, and the GET
 * parameters carry only the current user's context as a JSON string.
 */
package com.renmelia.cotweet.api.requests;

import com.renmelia.cotweet.api.Context;
import com.renmelia.cotweet.api.EngineListener;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

/**
 * Request to get the notes of a twitterer.
 */
public class TwittererNotesRequest extends Request {

	/**
	 * Defaults to 0, and getPath puts it into the URL as is, so an unset id yields a path with /0/
	 * in it.
	 */
	private long twittererId = 0;

	public TwittererNotesRequest(final EngineListener listener) {
		super(listener);
	}
	public TwittererNotesRequest(final EngineListener listener, final Context context) {
		super(listener, context);
	}

	/**
	 * The twitterer id of which to get notes.
	 * @return
	 */
	public long getTwittererId() {
		return twittererId;
	}
	public void setTwittererId(final long value) {
		twittererId = value;
	}

	@Override
	public String getPath() {
		// For example, id 42 gives api/1/twitterers/42/notes.json.
		return "api/1/twitterers/"+Long.toString(getTwittererId())+"/notes.json";
	}

	@Override
	protected Map<String, String> getGetParameters() {
		Map<String,String> parameters = new HashMap<String, String>();

		try {
			// If the lookup throws JSONException, the trace is printed and the map comes back
			// empty.
			parameters.put("context", Context.getCurrentContext().getUserContext().getJSONObject("context").toString());
		} catch (JSONException ex) {
			ex.printStackTrace();
		}

		return parameters;
	}

}
