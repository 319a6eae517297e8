/*
 * Builds a request for timeline messages. Both constructors set the default path, and
 * getGetParameters turns the limit and the optional max date into GET parameters along with the
 * current user context. A max date asks for messages older than that date; with no max date the
 * request asks for newer ones.
 */
package com.renmelia.cotweet.api.requests;

import com.renmelia.cotweet.api.Context;
import com.renmelia.cotweet.api.EngineListener;
import com.renmelia.cotweet.api.util.DateHelper;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

/**
 * Request to get timeline messages.
 * 
 *
 */
public class MessagesRequest extends Request
{
	private final static int DEFAULT_LIMIT = 20;
	/**
	 * Added to the converted max date before it is sent; at 0 the value goes out unchanged.
	 */
	private final static int MAX_DATE_PADDING = 0; 
	private final static String DEFAULT_PATH = "api/1/timeline/messages.json";
	

    private Date       _maxDate = null;
	/**
	 * Starts at 20; a limit of 0 or below leaves "limit" out of the parameters.
	 */
	private int        limit = DEFAULT_LIMIT;

    /**
     * Constructor for this request to return results to the given listener
     * @param listener The listening EngineListener for error reporting only
     */
    public MessagesRequest(EngineListener listener) {
        super( listener );
        this.setPath(DEFAULT_PATH);
        
    }

    public MessagesRequest(EngineListener listener, Context context) {
        super(listener, context);
        this.setPath(DEFAULT_PATH);
    }

    public Date getMaxDate()
    {
        return _maxDate;
    }
    
    public void setMaxDate( Date value )
    {
        _maxDate = value;
    }
    
    public int getLimit()
    {
        return limit;
    }
    
    public void setLimit( int value )
    {
        limit = value;
    }
    
    @Override
    protected Map< String, String > getGetParameters() {
        Map< String, String > map = new HashMap<String, String>();
        
         try
        {
            // Read from the current context, not the one given to the constructor; a JSONException
            // only prints its trace and leaves "context" out.
            map.put( "context", Context.getCurrentContext().getUserContext().getJSONObject( "context" ).toString() );
        }
        catch ( JSONException e )
        {
            e.printStackTrace();
        }
        
        if ( getLimit() > 0 )
        {
            map.put( "limit", Integer.toString( getLimit() ) );
        }
        if ( getMaxDate() != null )
        {
            map.put( "mode", "older" );
            // The DateHelper value plus the padding is sent as a decimal string.
            map.put( "max_date",  Long.toString( DateHelper.convertToJSDate(getMaxDate()) + MAX_DATE_PADDING ) );
        }
        else
        {
            map.put( "mode", "newer" );
        }
                
        
        return map;
    }
}
