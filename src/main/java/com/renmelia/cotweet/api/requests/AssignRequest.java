/*
 * Builds the POST that assigns a message to someone, optionally with a note and a channel, plus
 * the current user context. Each optional value is sent only when set, with 0 or null meaning
 * unset. A request with only message id 42 and assignee 7 carries just context, id=42 and
 * assigned_to_id=7.
 */
package com.renmelia.cotweet.api.requests;

import com.renmelia.cotweet.api.Context;
import com.renmelia.cotweet.api.EngineListener;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

public class AssignRequest extends Request {

    private long tweetId = 0;
    private String notes = null;
    private long assignedTo = 0;
    private long channelId = 0;
    /**
     * Held as a Boolean and unboxed in getPostParameters, so it must not be set to null.
     */
    private Boolean requiresCreate = false;

    public AssignRequest(EngineListener listener) {
        super(listener);
    }

    public AssignRequest(EngineListener listener, Context context) {
        super(listener, context);
    }

    public long getTweetId() {
        return tweetId;
    }

    public void setTweetId(long value) {
        tweetId = value;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String value) {
        notes = value;
    }

    public long getAssignedTo() {
        return assignedTo;
    }

    public void setAssignedTo(long value) {
        assignedTo = value;
    }

    public long getChannelId() {
        return channelId;
    }

    public void setChannelId(long value) {
        channelId = value;
    }

    public Boolean getRequiresCreate() {
        return requiresCreate;
    }

    public void setRequiresCreate(Boolean value) {
        requiresCreate = value;
    }

    @Override
    public String getPath() {
        return "api/2/assign";
    }

    @Override
    protected Map<String, String> getPostParameters() {
        Map<String, String> map = new HashMap<String, String>();
        try {
            map.put("context", Context.getCurrentContext().getUserContext().getJSONObject("context").toString());
        } catch (JSONException je) {
            je.printStackTrace();
        }
        if (getTweetId() != 0) {
            map.put("id", Long.toString(getTweetId()));
        }
        if (getNotes() != null) {
            map.put("note", getNotes());
        }
        if (getAssignedTo() != 0) {
            map.put("assigned_to_id", Long.toString(getAssignedTo()));
        }
        if (getChannelId() != 0) {
            map.put("channel_id", Long.toString(getChannelId()));
        }
        // Only true is sent; false leaves the key out rather than sending false.
        if (getRequiresCreate()) {
            map.put("requires_create", "true");
        }
        return map;
    }

}
