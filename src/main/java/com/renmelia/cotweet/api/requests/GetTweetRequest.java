package com.renmelia.cotweet.api.requests;

import com.renmelia.cotweet.api.Context;
import com.renmelia.cotweet.api.EngineListener;

import java.util.HashMap;
import java.util.Map;

/**
 * Request to get a single tweet.
 * 
 *
 */
public class GetTweetRequest extends Request
{
    private long       tweetId = 0;
    /**
     * Comma separated channel ids, passed through as given. Null means the "channels" parameter is
     * left out entirely.
     */
    private String     channels = null;

    
    /**
     * Constructor for this request to return results to the given listener
     * 
     * @param listener The listening EngineListener for error reporting only
     */
    public GetTweetRequest(EngineListener listener) {
        super( listener );
    }

    /**
     * Constructor for this request to return results to the given listener
     * @param listener The listening EngineListener
     * @param context Context to execute request
     */
    public GetTweetRequest(EngineListener listener, Context context) {
        super(listener, context);
    }
    
    /**
     * Get the id of the desired tweet
     * 
     * @return long the tweet id
     */
    public long getTweetId()
    {
        return tweetId;
    }
    
    /**
     * @param value set the id of the tweet
     */
    public void setTweetId( long value )
    {
        tweetId = value;
    }
    
    /**
     * Get the list of channels to request the tweet from
     * 
     * @return String a comma separated list of channel IDs to send the request to
     */
    public String getChannels()
    {
        return channels;
    }
    
    /**
     * Set the list of channels to request the tweet from
     * 
     * @param value A comma separated list of channel IDs to send the request to
     */
    public void setChannels( String value )
    {
        channels = value;
    }
    
    @Override
    public String getPath() {
        // Every tweet lookup uses this one path. The "endpoint" query parameter carries the
        // operation.
        return "api/1/services/twitter.json";
    }
    
    /**
     * "endpoint" and "id" are always sent. "channels" is added only when it is non-null, so an
     * unset list sends no parameter rather than an empty one.
     */
    @Override
    protected Map< String, String > getGetParameters() {
        Map< String, String > map = new HashMap<String, String>();
        map.put( "endpoint", "status" );
        if ( channels != null ) {
        	map.put( "channels", getChannels() );
        }
        // An unset tweet id is sent as "0".
        map.put( "id", Long.toString( getTweetId() ) );
        return map;
    }
}
