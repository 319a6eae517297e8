/*
 * Adds a saved search by sending the user context, the title, the query and the fixed type "Saved"
 * as a form POST.
 */
package com.renmelia.cotweet.api.requests;

import com.renmelia.cotweet.api.Context;
import com.renmelia.cotweet.api.EngineListener;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

public class SaveSearchRequest extends Request {

	public SaveSearchRequest(EngineListener listener) {
		super(listener);
	}

	public SaveSearchRequest(EngineListener listener, Context context) {
		super(listener, context);
	}

	private String query = null;

	public String getQuery() {
		return query;
	}

	public void setQuery(String query) {
		this.query = query;
	}

	private String title = null;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getPath() {
		return "api/1/searches/add";
	}

	/**
	 * A non-null map from this method makes the base class send POST rather than GET.
	 */
	protected Map<String, String> getPostParameters() {
		Map<String, String> parameters = new HashMap<String, String>();
		try {
			// If the user context has no "context" object, the exception is printed and the other
			// fields are still sent.
			parameters.put("context", Context.getCurrentContext()
					.getUserContext().getJSONObject("context").toString());
		} catch (JSONException ex) {
			ex.printStackTrace();
		}
		// The title and query go in as they are; they should be set before start() because the
		// encoder calls toString on each value.
		parameters.put("title", getTitle());
		parameters.put("query", getQuery());
		parameters.put("type", "Saved");
		return parameters;
	}
}
