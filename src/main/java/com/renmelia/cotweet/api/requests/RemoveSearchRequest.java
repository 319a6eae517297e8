package com.renmelia.cotweet.api.requests;

import com.renmelia.cotweet.api.Context;
import com.renmelia.cotweet.api.EngineListener;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

/**
 * Request to remove a saved search of an owner.
 * 
 *
 */
public class RemoveSearchRequest extends Request
{
    private String value    = null;
    private long   owner    = 0;
    private long   searchId = 0;

    /**
     * Constructor for this request to return results to the given listener
     * 
     * @param listener
     *            The listening EngineListener for error reporting only
     */
    public RemoveSearchRequest( EngineListener listener )
    {
        super( listener );
    }

    public RemoveSearchRequest( EngineListener listener, Context context )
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

    public long getOwner()
    {
        return owner;
    }

    public void setOwner( long value )
    {
        owner = value;
    }

    public long getSearchId()
    {
        return searchId;
    }

    public void setSearchId( long value )
    {
        searchId = value;
    }

    @Override
    public String getPath()
    {
        // Same path as RemoveSavedSearchRequest, but this request also sends "owner".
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

        // "value" is sent only when set; the other three are always sent, and an unset owner or id
        // is sent as "0".
        if ( getValue() != null )
        {
            map.put( "value", getValue() );
        }
        map.put( "type", "Saved" );
        map.put( "owner", Long.toString( getOwner() ) );
        map.put( "id", Long.toString( getSearchId() ) );

        return map;
    }
}
