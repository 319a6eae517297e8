package com.renmelia.cotweet.api.requests;

import com.renmelia.cotweet.api.Context;
import com.renmelia.cotweet.api.EngineListener;

/**
 * Request to report a message as spam
 * 
 *
 */
public class ReportSpamRequest extends Request
{
    private long messageId = 0;
    
    /**
     * Constructor for this request to return results to the given listener
     * 
     * @param listener The listening EngineListener for error reporting only
     */
    public ReportSpamRequest(EngineListener listener) {
        super( listener );
    }
    
    /**
     * Constructor for this request to return results to the given listener
     * 
     * @param listener The listening EngineListener
     * @param context Context in which this requests applies
     */
    public ReportSpamRequest(EngineListener listener, Context context) {
        super(listener, context);
    }
    
    public long getMessageId()
    {
        return messageId;
    }

    public void setMessageId( long value )
    {
        this.messageId = value;
    }

    /**
     * The message id is embedded in the path, e.g. 55 gives "api/1/updates/55/report_as_spam". An
     * unset id gives 0. No parameters are added.
     */
    public String getPath() {
        return "api/1/updates/" + getMessageId() + "/report_as_spam";
    }
}
