package com.renmelia.cotweet.api.requests;

import com.renmelia.cotweet.api.Context;
import com.renmelia.cotweet.api.EngineListener;

/**
 * Request to retrieve user context
 * 
 *
 */
public class LoadUserContextRequest extends Request {
    /**
     * Constructor for this request to return results to the given listener
     * 
     * @param listener The listening EngineListener
     */
    public LoadUserContextRequest(EngineListener listener) {
        super( listener );
    }
    
    /**
     * Constructor for this request to return results to the given listener
     * 
     * @param listener The listening EngineListener
     * @param context Context in which this requests applies
     */
    public LoadUserContextRequest(EngineListener listener, Context context) {
        super(listener, context);
    }
    
    /**
     * This class overrides no parameter method. The request is defined by this path alone.
     */
    public String getPath() {
    	return "api/1/account/universe.json";
    }
}
