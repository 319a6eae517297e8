/*
 * Asks for a draft message to be removed by posting its id with the current user context. The only
 * constructor takes the id, which setMsgId can replace before the request runs.
 */
package com.renmelia.cotweet.api.requests;

import com.renmelia.cotweet.api.Context;
import com.renmelia.cotweet.api.EngineListener;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

/**
 * Remove a draft
 * 
 *
 */
public class RemoveDraftRequest extends Request
{
    /**
     * Message Id
     * 
     */
    private long msgId;

    public long getMsgId()
    {
        return msgId;
    }

    public void setMsgId( long value )
    {
        this.msgId = value;
    }

    public RemoveDraftRequest( EngineListener listener, Context context, long msgId )
    {
        super( listener, context );
        setMsgId( msgId );
    }

    @Override
    public String getPath()
    {
        return "api/2/message/draft/destroy";
    }

    protected Map< String, String > getPostParameters()
    {
        Map< String, String > map = new HashMap< String, String >();

        try
        {
            // Read from the current context rather than the constructor's; on JSONException the
            // trace is printed and "context" is left out.
            map.put( "context", Context.getCurrentContext().getUserContext()
                    .getJSONObject( "context" ).toString() );
        }
        catch ( JSONException e )
        {
            e.printStackTrace();
        }

        // Always sent; an id of 0 goes out as "0".
        map.put( "id", Long.toString( getMsgId() ) );

        return map;
    }

}
