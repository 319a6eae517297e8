/*
 * Builds the POST that marks an assigned message complete. It names the message as a channel and
 * message id pair and sends it with the current user context.
 */
package com.renmelia.cotweet.api.requests;

import com.renmelia.cotweet.api.Context;
import com.renmelia.cotweet.api.EngineListener;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

public class CompleteAssignmentRequest extends Request {

    private long tweetId = 0;
    private long channelId = 0;

    public CompleteAssignmentRequest(EngineListener listener) {
        super(listener);
    }

    public CompleteAssignmentRequest(EngineListener listener, Context context) {
        super(listener, context);
    }

    public long getTweetId() {
        return tweetId;
    }

    public void setTweetId(long value) {
        tweetId = value;
    }

    public long getChannelId() {
        return channelId;
    }

    public void setChannelId(long value) {
        channelId = value;
    }

    @Override
    public String getPath() {
        return "api/2/complete";
    }

    @Override
    protected Map<String, String> getPostParameters() {
        Map<String, String> map = new HashMap<String, String>();
        try {
            map.put("context", Context.getCurrentContext().getUserContext().getJSONObject("context").toString());
        } catch (JSONException je) {
            je.printStackTrace();
        }
        // With either id still 0, the pair is left out and only the context is sent. Channel 5 and
        // message 42 give [[5, 42]].
        if (getChannelId() != 0 && getTweetId() != 0) {
            map.put("atom_pairs", "[[" + Long.toString(getChannelId()) + ", " + Long.toString(getTweetId()) + "]]");
        }
        return map;
    }

}
