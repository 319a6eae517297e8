/*
 * Builds the request for a twitterer's messages. The twitterer id goes into the path, and the GET
 * parameters add the user context plus optional id and max values.
 */
package com.renmelia.cotweet.api.requests;

import com.renmelia.cotweet.api.Context;
import com.renmelia.cotweet.api.EngineListener;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

/**
 * Request to get the updates of a twitterer.
 */
public class TwittererUpdatesRequest extends Request {
	private long twittererId = 0;
	/**
	 * 0 means no upper bound, and then no max parameter is sent.
	 */
	private long maxTweet = 0;

	public TwittererUpdatesRequest(final EngineListener listener) {
		super(listener);
	}
	public TwittererUpdatesRequest(final EngineListener listener, final Context context) {
		super(listener, context);
	}

	/**
	 * The twitterer id of which to get updates.
	 * @return
	 */
	public long getTwittererId() {
		return twittererId;
	}
	public void setTwittererId(final long value) {
		twittererId = value;
	}

	/**
	 * The max tweet id to get.
	 * @return
	 */
	public long getMaxTweet() {
		return maxTweet;
	}
	public void setMaxTweet(final long value) {
		maxTweet = value;
	}
	
	@Override
	public String getPath() {
		// For id 42 the path is api/1/twitterers/42/messages.json.
		return "api/1/twitterers/"+Long.toString(getTwittererId())+"/messages.json";
	}

	@Override
	protected Map<String, String> getGetParameters() {
		Map<String,String> parameters = new HashMap<String, String>();

		try {
			// A JSONException here only prints a trace, and the id and max parameters are still
			// added.
			parameters.put("context", Context.getCurrentContext().getUserContext().getJSONObject("context").toString());
		} catch (JSONException ex) {
			ex.printStackTrace();
		}

		// The id is sent both in the path and, when non-zero, as the id parameter.
		if (getTwittererId()!=0) {
			parameters.put("id", Long.toString(getTwittererId()));
		}
		// For example, maxTweet 500 adds max=500, while 0 adds nothing.
		if (getMaxTweet()!=0) {
			parameters.put("max", Long.toString(getMaxTweet()));
		}

		return parameters;
	}
}
