package com.renmelia.cotweet.api.requests;

import com.renmelia.cotweet.api.Context;
import com.renmelia.cotweet.api.EngineListener;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

/**
 * Request to get retweets.
 * 
 *
 */
public class MessageRetweetsRequest extends Request
{
    private long tweetID = 0;
    
    /**
     * Constructor for this request to return results to the given listener
     * @param listener The listening EngineListener for error reporting only
     */
    public MessageRetweetsRequest(EngineListener listener) {
        super( listener );
    }
    
    /**
     * Constructor for this request to return results to the given listener
     * @param listener The listening EngineListener
     * @param context Context in which this request applies
     */
    public MessageRetweetsRequest(EngineListener listener, Context context) {
        super(listener, context);
    }
    
    /**
     * Get the tweet ID that to get retweets for
     * @return long tweet ID
     */
    public long getTweetID()
    {
        return tweetID;
    }
    
    /**
     * @param value set the tweet ID to get retweets for
     */
    public void setTweetID( long value )
    {
        tweetID = value;
    }
    
    @Override
    public String getPath()
    {
        return "api/1/timeline/retweets_of_tweet.json";
    }
    
    @Override
    protected Map< String, String > getGetParameters()
    {
        Map< String, String > map = new HashMap<String, String>();
        
        try
        {
            // "context" comes from the current context, not the constructor's. On JSONException
            // only the trace is printed and "context" is left out.
            map.put( "context", Context.getCurrentContext().getUserContext().getJSONObject( "context" ).toString() );
        }
        catch ( JSONException e )
        {
            e.printStackTrace();
        }
        // The tweet id goes out as a GET parameter. An unset id gives 0.
        map.put( "tweet_id_str", Long.toString( getTweetID() ) );
        
        return map;
    }
}
