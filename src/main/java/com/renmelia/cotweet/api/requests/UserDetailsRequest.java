/*
 * Builds a user-details lookup for Facebook or Twitter. For Facebook the path carries the encoded
 * username and context in its query string; for Twitter the path is fixed and the lookup values
 * come from the GET parameters.
 */
package com.renmelia.cotweet.api.requests;

import com.renmelia.cotweet.api.Context;
import com.renmelia.cotweet.api.EngineListener;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

public class UserDetailsRequest extends Request {

	/**
	 * Allow the user details to be distinguishable for facebook.
	 */
	public static final String FOR_FACEBOOK = "facebook";

	/**
	 * Allow the user details to be distinguishable for twitter.
	 */
	public static final String FOR_TWITTER = "twitter";

	/**
	 * Get the user details for a certain username.
	 */
	private String username = null;
	public String getUsername() { return username; }
	public void setUsername(String value) { 
		username = value;
	}

	/**
	 * The medium for this details request.
	 */
	private String medium = null;
	public String getMedium() { return medium; }
	public void setMedium(String value) {
		// Any other value is ignored and the previous medium stays. getPath and getGetParameters
		// both read the medium, so it has to be set before either runs.
		if (value.equals(FOR_FACEBOOK) || value.equals(FOR_TWITTER)) {
			medium = value;		
		}
	}

	/**
	 * The channels passed along with a Twitter user lookup.
	 */
	private String channels = null;
	public String getChannels() { return channels; }
	public void setChannels(String value) {
		channels = value;
	}

	public UserDetailsRequest(EngineListener listener) {
		super(listener);
	}
	public UserDetailsRequest(EngineListener listener, Context context) {
		super(listener, context);
	}

	@Override
	public String getPath() {
		// Stays empty if the context lookup throws JSONException.
		String contextValue = "";
		try {
			contextValue = Context.getCurrentContext().getUserContext().getJSONObject("context").toString();
		} catch (JSONException e) {
		}

		String user = getUsername();
		try {
			// Both values are URL-encoded because they go straight into the Facebook query string.
			user = URLEncoder.encode(getUsername(), "UTF-8");
			contextValue = URLEncoder.encode(contextValue, "UTF-8");
		} catch (UnsupportedEncodingException e) {
		}

		// For example, medium facebook with username a b gives api/2/facebookers/a+b.json?context=
		// followed by the encoded context.
		return getMedium().equals(FOR_FACEBOOK) ? "api/2/facebookers/"+user+".json?context="+contextValue :
		"api/1/services/twitter.json";
	}
	
	@Override
	protected Map<String,String> getGetParameters() {
		Map<String,String> parameters = null;
		// Only Twitter lookups get parameters, and for Facebook the result is null. Channels are
		// added only when set.
		if (getMedium().equals(FOR_TWITTER)) {
			parameters = new HashMap<String, String>();
			parameters.put("endpoint", "user");
			if (channels!=null)
				parameters.put("channels", getChannels());
			parameters.put("screen_name", username);
		}
		return parameters;
	}
}
