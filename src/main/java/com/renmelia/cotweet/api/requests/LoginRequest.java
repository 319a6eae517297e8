package com.renmelia.cotweet.api.requests;

import com.renmelia.cotweet.api.Context;
import com.renmelia.cotweet.api.EngineListener;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Request to login to cotweet
 * 
 *
 */
public class LoginRequest extends Request {

    /**
     * Constructor for this request to return results to the given listener
     * 
     * @param listener The listening EngineListener for error reporting only
     */
    public LoginRequest(EngineListener listener) {
        super( listener );
    }
    
    /**
     * Constructor for this request to return results to the given listener
     * 
     * @param listener The listening EngineListener
     * @param context Context in which this requests applies
     */
    public LoginRequest(EngineListener listener, Context context) {
        super(listener, context);
    }

	/**
	 * The result comes from the client's cookie store, not the response body. "success" is true
	 * only when both "agent_credentials" and "_cotweet_session" cookies are present.
	 */
	@Override
	public JSONObject parseResponse(DefaultHttpClient client,
			HttpResponse response) {
		
		Boolean hasAgentCredentials = false;
		Boolean hasSession = false;
		JSONObject responseObject = new JSONObject();
		
		for (Cookie cookie : client.getCookieStore().getCookies()) {
		    // If several cookies share a name, the last one in the store overwrites the earlier
		    // value.
		    if (cookie.getName().contentEquals("agent_credentials")) {
		    	hasAgentCredentials = true;
		    	try {
					responseObject.put("credentials", cookie.getValue());
				} catch (JSONException ex) {
					ex.printStackTrace();
				}
		    }
		    if (cookie.getName().contentEquals("_cotweet_session")) {
		    	hasSession = true;
		    	try {
		    		responseObject.put("session", cookie.getValue());
		    	} catch (JSONException ex) {
					ex.printStackTrace();
				}
		    }
		}
		
		try {
			// If this put fails, the trace is printed and "success" is missing from the result.
			responseObject.put("success", (hasAgentCredentials && hasSession));
		} catch (JSONException ex) {
			ex.printStackTrace();
		}
		return responseObject;
	}

	@Override
	public String getPath() {
		return "agent_sessions";
	}

	/**
	 * The username and password come from this request's own context. They are sent as form fields
	 * named under "agent_session".
	 */
	protected Map<String,String> getPostParameters() {
		Map<String,String> map = new HashMap<String,String>();
		map.put("agent_session[email_address]",getContext().getUsername());
		map.put("agent_session[password]",getContext().getPassword());
		
		return map;
	}
}
