/*
 * Posts the id of a message whose approval is to be removed, together with the current user
 * context. The only constructor takes the id, which setMsgId can replace before the request is
 * sent.
 */
package com.renmelia.cotweet.api.requests;

import com.renmelia.cotweet.api.Context;
import com.renmelia.cotweet.api.EngineListener;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

/**
 * Request remove an approval
 * 
 *
 */
public class RemoveApprovalRequest extends Request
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

    public RemoveApprovalRequest( EngineListener listener, Context context, long msgId )
    {
        super( listener, context );
        setMsgId( msgId );
    }

    @Override
    public String getPath()
    {
        return "api/2/message/approval/destroy";
    }

    protected Map< String, String > getPostParameters()
    {
        Map< String, String > map = new HashMap< String, String >();

        try
        {
            // Uses the current context rather than the constructor's; a JSONException just prints
            // its trace and omits "context".
            map.put( "context", Context.getCurrentContext().getUserContext()
                    .getJSONObject( "context" ).toString() );
        }
        catch ( JSONException e )
        {
            e.printStackTrace();
        }

        // The id is always sent, even when it is 0.
        map.put( "id", Long.toString( getMsgId() ) );

        return map;
    }

}
