/*
 * Fetches a single message as JSON by GET, with the channel and message id in the path and the
 * current user context as the only parameter. It also carries an arbitrary object, which it
 * returns as its callback data.
 */
package com.renmelia.cotweet.api.requests;

import com.renmelia.cotweet.api.Context;
import com.renmelia.cotweet.api.EngineListener;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class FacebookMessageRequest extends Request {
    long channelId;
    long messageId;
    Object data;

    public long getChannelId() {
        return channelId;
    }

    public void setChannelId(long channelId) {
        this.channelId = channelId;
    }

    public long getMessageId() {
        return messageId;
    }

    public void setMessageId(long messageId) {
        this.messageId = messageId;
    }

    public void setCallbackData(Object data)
    {
        this.data = data;
    }

    /**
     * Returns whatever setCallbackData stored, or null if it was never called.
     */
    @Override
    public Object getCallbackData()
    {
        return (this.data);
    }

    public FacebookMessageRequest(EngineListener listener) {
        super(listener);
    }

    public FacebookMessageRequest(EngineListener listener, Context context) {
        super(listener, context);
    }

    @Override
    public String getPath() {
        // Channel 5 and message 42 give api/2/message/5/42.json.
        return String.format("api/2/message/%d/%d.json", channelId, messageId);
    }

    @Override
    protected Map<String, String> getGetParameters() {
        JSONObject json;
        Map<String, String> map = new HashMap<String, String>();
        json = Context.getCurrentContext().getUserContext();
        try {
            // Any exception while reading the context object is printed, and the request goes out
            // without parameters.
            map.put("context", json.getJSONObject("context").toString());
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return map;
    }
}
