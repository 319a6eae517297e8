/*
 * Lists the saved searches with a GET request whose only query parameter is the serialized user
 * context.
 */
package com.renmelia.cotweet.api.requests;

import com.renmelia.cotweet.api.Context;
import com.renmelia.cotweet.api.EngineListener;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

public class SavedSearchesRequest extends Request {

	public SavedSearchesRequest(EngineListener listener) {
		super(listener);
	}

	public SavedSearchesRequest(EngineListener listener, Context context) {
		super(listener, context);
	}

	public String getPath() {
		return "api/1/searches/saved.json";
	}

	/**
	 * The map is always returned, so a "?" query string is always appended, even when the context
	 * lookup fails and the map is empty.
	 */
	protected Map<String, String> getGetParameters() {
		Map<String, String> parameters = new HashMap<String, String>();
		try {
			parameters.put("context", Context.getCurrentContext()
					.getUserContext().getJSONObject("context").toString());
		} catch (JSONException ex) {
			ex.printStackTrace();
		}
		return parameters;
	}
}
