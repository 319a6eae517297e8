package com.renmelia.cotweet.api.requests;

import com.renmelia.cotweet.api.Channel;
import com.renmelia.cotweet.api.Context;
import com.renmelia.cotweet.api.EngineListener;

import java.util.HashMap;
import java.util.Map;

/**
 * Request to get message counts for a workgroup, optionally limited to a channel.
 * 
 *
 */
public class FilterCountsRequest extends Request {
    private int workgroupId;
    private Channel channel = null;
    
    /**
     * Constructor for this request to return results to the given listener
     * 
     * @param listener The listening EngineListener for error reporting only
     */
    public FilterCountsRequest(EngineListener listener) {
        super( listener );
    }
    
    /**
     * Constructor for this request to return results to the given listener
     * 
     * @param listener The listening EngineListener
     * @param context Context in which this requests applies
     */
    public FilterCountsRequest(EngineListener listener, Context context) {
        super(listener, context);
    }

	public int getWorkgroupId() {
		return workgroupId;
	}

	public void setWorkgroupId(int workgroupId) {
		this.workgroupId = workgroupId;
	}

	public Channel getChannel() {
		return channel;
	}

	public void setChannel(Channel channel) {
		this.channel = channel;
	}

	public String getPath() {
		return "api/3/message_counts";
	}
	
	/**
	 * Builds the query parameters. "workgroup_id" is always sent, so an unset workgroup goes out
	 * as "0". "channel_ids" is added only when a channel is set.
	 */
	protected Map< String, String > getGetParameters() {
	    Map< String, String > map = new HashMap<String, String>();
	    map.put("workgroup_id", Integer.toString(getWorkgroupId()));
	    if (getChannel() != null) {
	        // The one channel id is sent as decimal text, e.g. id 42 gives "42".
	        map.put("channel_ids", String.format("%d",getChannel().getId()));
	    }
	    return map;
	}
}
