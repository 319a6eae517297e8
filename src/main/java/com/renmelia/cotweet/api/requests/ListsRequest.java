package com.renmelia.cotweet.api.requests;

import com.renmelia.cotweet.api.Context;
import com.renmelia.cotweet.api.EngineListener;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

/**
 * Request to get users lists.
 * 
 *
 */
public class ListsRequest extends Request
{
    /**
     * Constructor for this request to return results to the given listener
     * @param listener The listening EngineListener for error reporting only
     */
    public ListsRequest(EngineListener listener) {
        super( listener );
    }
    
    /**
     * Constructor for this request to return results to the given listener
     * @param listener The listening EngineListener
     * @param context The context in which to execute this request
     */
    public ListsRequest(EngineListener listener, Context context) {
        super(listener, context);
    }
    
    @Override
    public String getPath() {
        return "api/1/lists.json";
    }
    
    /**
     * The only parameter is "context", the current user context's "context" object as JSON text.
     */
    @Override
    protected Map< String, String > getGetParameters() {
        Map< String, String > map = new HashMap<String, String>();
        
         try
         {
            // This reads Context.getCurrentContext(), not this request's own context. A
            // JSONException prints the trace and leaves the map empty.
            map.put( "context", Context.getCurrentContext().getUserContext().getJSONObject( "context" ).toString() );
         }
         catch ( JSONException e )
         {
            e.printStackTrace();
         }
         
        return map;
    }
}
