package com.renmelia.cotweet.api.requests;

import com.renmelia.cotweet.api.Context;
import com.renmelia.cotweet.api.EngineListener;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

/**
 * Request to get the messages of a list.
 * 
 *
 */
public class ListMessagesRequest extends Request
{
	private String path;
	
	/**
	 * setPath must be called before getPath. Otherwise the path begins with "null".
	 */
	@Override
	public void setPath(String value) {
		this.path = value;
	}
	
    /**
     * Constructor for this request to return results to the given listener
     * @param listener The listening EngineListener for error reporting only
     */
    public ListMessagesRequest(EngineListener listener) {
        super( listener );
    }
    
    public ListMessagesRequest(EngineListener listener, Context context) {
        super(listener, context);
    }
    
    @Override
    public String getPath() {
        // The base path gets a suffix, e.g. "api/1/lists/7" becomes "api/1/lists/7/statuses.json".
        return path +"/statuses.json";
    }
    
    @Override
    protected Map< String, String > getGetParameters() {
        Map< String, String > map = new HashMap<String, String>();
        
         try
         {
            // Uses the current context's user context, not the one given to the constructor. On
            // JSONException the trace is printed and no parameter is sent.
            map.put( "context", Context.getCurrentContext().getUserContext().getJSONObject( "context" ).toString() );
         }
         catch ( JSONException e )
         {
            e.printStackTrace();
         }
         
        return map;
    }
}
