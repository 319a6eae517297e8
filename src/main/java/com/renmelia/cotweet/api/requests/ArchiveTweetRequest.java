/*
 * Builds the POST that archives one message. It names the message by channel and message id, and
 * sends them with the current user context and a closed flag.
 */
package com.renmelia.cotweet.api.requests;

import com.renmelia.cotweet.api.Context;
import com.renmelia.cotweet.api.EngineListener;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

public class ArchiveTweetRequest extends Request {

    private long tweetId = 0;
    private long channelId = 0;
    private Boolean isClosed = false;

    public ArchiveTweetRequest(EngineListener listener) {
        super(listener);
    }

    public ArchiveTweetRequest(EngineListener listener, Context context) {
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

    public Boolean getIsClosed() {
        return isClosed;
    }

    public void setIsClosed(Boolean value) {
        isClosed = value;
    }

    @Override
    public String getPath() {
        return "api/2/message/archive";
    }

    @Override
    protected Map<String, String> getPostParameters() {
        Map<String, String> map = new HashMap<String, String>();
        try {
            map.put("context", Context.getCurrentContext().getUserContext().getJSONObject("context").toString());
        } catch (JSONException je) {
            je.printStackTrace();
        }
        if (getChannelId() != 0 && getTweetId() != 0) {
            // Sent only when both ids are set. Channel 5 and message 42 give the text [[5, 42]], a
            // list holding one pair.
            map.put("atom_pairs", "[[" + Long.toString(getChannelId()) + ", " + Long.toString(getTweetId()) + "]]");
        }
        // Always sent, as true or false. The Boolean is unboxed here, so the flag must not be
        // null.
        map.put("is_closed", (getIsClosed() ? "true" : "false"));
        return map;
    }

}
