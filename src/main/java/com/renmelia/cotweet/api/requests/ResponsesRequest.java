/*
 * Fetches the responses to one message in a channel with a GET request that carries only the user
 * context. The channel id falls back to the current channel when none is set.
 */
package com.renmelia.cotweet.api.requests;

import com.renmelia.cotweet.api.Context;
import com.renmelia.cotweet.api.EngineListener;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

public class ResponsesRequest extends Request {

	private long channelId = 0;

	public long getChannelId() {
		// A channel id of zero or below, including the default 0, means the context's current
		// channel is used.
		return channelId <= 0 ? Context.getCurrentContext().getCurrentChannel()
				.getId() : channelId;
	}

	public void setChannelId(long channelId) {
		this.channelId = channelId;
	}

	private long messageId = 0;

	public long getMessageId() {
		return messageId;
	}

	public void setMessageId(long messageId) {
		this.messageId = messageId;
	}

	public ResponsesRequest(EngineListener listener) {
		super(listener);
	}

	public ResponsesRequest(EngineListener listener, Context context) {
		super(listener, context);
	}

	public String getPath() {
		// For channel 5 and message 42 this gives "api/2/message/5/42/responses.json".
		return "api/2/message/" + getChannelId() + "/" + getMessageId()
				+ "/responses.json";
	}

	protected Map<String, String> getGetParameters() {
		Map<String, String> parameters = new HashMap<String, String>();
		try {
			// If the user context lacks a "context" object, the exception is printed and the map
			// is sent without it.
			parameters.put("context", Context.getCurrentContext()
					.getUserContext().getJSONObject("context").toString());
		} catch (JSONException ex) {
			ex.printStackTrace();
		}
		return parameters;
	}
}
