package com.renmelia.cotweet.api.requests;

import com.renmelia.cotweet.api.Context;
import com.renmelia.cotweet.api.EngineListener;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

/**
 * Request to remove a saved search
 * 
 *
 */
public class RemoveSavedSearchRequest extends Request
{
    private String value = null;
    private long   id    = 0;

    /**
     * Constructor for this request to return results to the given listener
     * 
     * @param listener
     *            The listening EngineListener for error reporting only
     */
    public RemoveSavedSearchRequest( EngineListener listener )
    {
        super( listener );
    }

    public RemoveSavedSearchRequest( EngineListener listener, Context context )
    {
        super( listener, context );
    }

    public String getValue()
    {
        return value;
    }

    public void setValue( String value )
    {
        this.value = value;
    }

    /**
     * The id of the saved search to remove, which defaults to 0. Named apart from Thread.getId,
     * which a Request inherits and which must keep reporting the thread's own id.
     */
    public long getSearchId()
    {
        return id;
    }

    public void setId( long value )
    {
        this.id = value;
    }

    @Override
    public String getPath()
    {
        return "api/1/searches/remove";
    }

    @Override
    protected Map< String, String > getPostParameters()
    {
        Map< String, String > map = new HashMap< String, String >();

        try
        {
            map.put( "context", Context.getCurrentContext().getUserContext()
                    .getJSONObject( "context" ).toString() );
        }
        catch ( JSONException e )
        {
            e.printStackTrace();
        }

        // "type" is always "Saved".
        map.put( "type", "Saved" );
        // "value" and "id" are each optional. "value" is sent only when non-null, and "id" only
        // when positive, so an id of 0 or less is left out.
        if ( getValue() != null )
        {
            map.put( "value", getValue() );
        }
        if ( getSearchId() > 0 )
        {
            map.put( "id", Long.toString( getSearchId() ) );
        }

        return map;
    }
}
