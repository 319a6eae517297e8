/*
 * Builds the POST that destroys one message. Its channel and record ids go into the path rather
 * than the parameters, and the body carries the current user context and an optional queued flag.
 */
package com.renmelia.cotweet.api.requests;

import com.renmelia.cotweet.api.Context;
import com.renmelia.cotweet.api.EngineListener;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

public class DestroyTweetRequest extends Request {

	/**
	 * Null until set; only an explicit true adds queued=true.
	 */
	private Boolean isQueued;
    private long channelID = 0;
    private long recordID = 0;

	public Boolean getIsQueued()
	{
		return isQueued;
	}

	public void setIsQueued(Boolean value)
	{
		isQueued = value;
	}

    public DestroyTweetRequest(EngineListener listener) {
        super(listener);
    }

    public DestroyTweetRequest(EngineListener listener, Context context) {
        super(listener, context);
    }

	public long getChannelID() {
		return channelID;
	}

    public void setChannelID(long value) {
    	channelID = value;
    }

	public long getRecordID() {
	    return recordID;
	}

	public void setRecordID(long value) {
	    recordID = value;
	}

    @Override
    public String getPath() {
        // Channel 5 and record 42 give api/2/message/5/42/destroy. Unset ids put 0 in both places.
        return "api/2/message/" + Long.toString(getChannelID()) + "/" + Long.toString(getRecordID()) + "/destroy";
    }

    @Override
    protected Map<String, String> getPostParameters() {
    	Map<String, String> map = new HashMap<String, String>();

        try {
            map.put("context", Context.getCurrentContext().getUserContext().getJSONObject("context").toString());
        } catch (JSONException je) {
            je.printStackTrace();
        }

        // Comparing against Boolean.TRUE avoids unboxing a null flag, so null behaves like false.
        if(Boolean.TRUE.equals(getIsQueued())) {
        	map.put("queued", "true");
        }
        return map;
    }

}
