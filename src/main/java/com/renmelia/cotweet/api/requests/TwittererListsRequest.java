package com.renmelia.cotweet.api.requests;

import com.renmelia.cotweet.api.Context;
import com.renmelia.cotweet.api.EngineListener;

/**
 * A Request object that will result in a fetch of
 * the lists of a twitterer.
 * 
 * @see Request 
 */
public class TwittererListsRequest extends Request
{
    /**
     * If never set, 0 goes into the path.
     */
    private long twittererId = 0;
    
    /**
     * @return Returns the twitterer id associated with this request.
     */
    public long getTwittererId()
    {
        return twittererId;
    }


    /**
     * @param value - Sets the twitterer id to associate with this request. 
     */
    public void setTwittererId(long value)
    {
        twittererId = value;
    }
    
    /**
     * Creates a TwittererListsRequest object using the specified EngineListener. 
     * @param listener - An EngineListener to handle the server response for this request.
     */
    public TwittererListsRequest(EngineListener listener)
    {
        super(listener);
    }
    
    /**
     * Creates a TwittererListsRequest object using the specified EngineListener and Context objects. 
     * @param listener - An EngineListener to handle the server response for this request.
     * @param context - The Context object for this request.
     */
    public TwittererListsRequest(EngineListener listener, Context context)
    {
        super(listener, context);
    }
    
    
    @Override
    public String getPath()
    {
        // For example, id 7 gives "api/1/twitterers/7/lists.json". No parameters are added here.
        return "api/1/twitterers/" + Long.toString(getTwittererId()) + "/lists.json";
    }
}
