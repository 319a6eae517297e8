package com.renmelia.cotweet.api.requests;

import com.renmelia.cotweet.api.Context;
import com.renmelia.cotweet.api.EngineListener;

import java.util.HashMap;
import java.util.Map;

/**
 * Request to follow/unfollow a user
 * 
 *
 */
public class FollowRequest extends Request
{
    private long       channelId = 0;
    private long       userId = 0;
    /**
     * Defaults to true, so a request that never calls setIsFollowing follows the user.
     */
    private Boolean    following = true;
    
    /**
     * Constructor for this request to return results to the given listener
     * 
     * @param listener The listening EngineListener for error reporting only
     */
    public FollowRequest(EngineListener listener) {
        super( listener );
    }
    
    /**
     * Constructor for this request to return results to the given listener
     * 
     * @param listener The listening EngineListener
     * @param context Context in which this requests applies
     */
    public FollowRequest(EngineListener listener, Context context) {
        super(listener, context);
    }
    
    /**
     * Get the channel ID associated with channel to do request on.
     * 
     * @return long the channel ID
     */
    public long getChannelId() {
        return channelId;
    }
    
    /**
     * @param value set the channel ID to do the request on.
     */
    public void setChannelId( long value ) {
        channelId = value;
    }

    /**
     * Get the user ID to follow/unfollow
     * 
     * @return long the user ID to follow
     */
    public long getUserId()
    {
        return userId;
    }
    
    /**
     * @param value set the user ID to follow
     */
    public void setUserId( long value )
    {
        userId = value;
    }

    /**
     * Get the following state for this user
     * 
     * @return Boolean the user's following state
     */
    public Boolean getIsFollowing()
    {
        return following;
    }
    
    /**
     * @param value set the following state of the user
     */
    public void setIsFollowing( Boolean value )
    {
       following = value;
    }
    
    @Override
    public String getPath() {
    	// Both ids go into the path, e.g. channel 5 and user 9 give
    	// "api/1/twitterers/channel/5/following/9". If they are never set, both segments are 0.
    	return "api/1/twitterers/channel/" + getChannelId() + "/following/" + getUserId();
    }
    
    /**
     * "follow" is "true" to follow and "false" to unfollow. The following state must not be null
     * here, because toString is called on it.
     */
    @Override
	protected Map<String,String> getPostParameters() {
    	Map<String,String> map = new HashMap<String,String>();
    	map.put( "follow", getIsFollowing().toString().toLowerCase() );
    	return map;
    }
}
