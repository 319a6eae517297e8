/*
 * Builds the POST that saves a search, sent to a fixed path. It carries the title, query, medium,
 * a fixed type of Saved, and the current user's context as JSON text.
 */
package com.renmelia.cotweet.api.requests;

import com.renmelia.cotweet.api.Context;
import com.renmelia.cotweet.api.EngineListener;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

public class AddSavedSearchRequest extends Request {

    public static final String FOR_FACEBOOK = "facebook";
    public static final String FOR_TWITTER = "twitter";

    private String query = null;
    private String title = null;
    /**
     * Defaults to twitter. setMedium accepts only the two constants, compared case-sensitively,
     * and ignores any other value.
     */
    private String medium = FOR_TWITTER;

    public AddSavedSearchRequest(EngineListener listener) {
        super(listener);
    }

    public AddSavedSearchRequest(EngineListener listener, Context context) {
        super(listener, context);
    }

    /**
     * With no query set, the title is sent as the query, so setting only the title coffee sends
     * coffee for both.
     */
    public String getQuery() {
        return (query == null) ? title : query;
    }

    public void setQuery(String value) {
        query = value;
    }

    public String getTitle() {
        return title;
    }

    public String getMedium() {
        return medium;
    }

    public void setMedium(String medium) {
        if (medium.equals(FOR_TWITTER) || medium.equals(FOR_FACEBOOK)) {
            this.medium = medium;
        }
    }

    public void setTitle(String value) {
        title = value;
    }

    @Override
    public String getPath() {
        return "api/1/searches/add";
    }

    @Override
    protected Map<String, String> getPostParameters() {
        Map<String, String> map = new HashMap<String, String>();
        map.put("title", getTitle());
        map.put("query", getQuery());
        map.put("medium", getMedium());
        map.put("type", "Saved");
        try {
            // The context comes from Context.getCurrentContext(). If the user context has no
            // context object, the exception is printed and the request goes out without that
            // parameter.
            map.put("context", Context.getCurrentContext().getUserContext().getJSONObject("context").toString());
        } catch (JSONException je) {
            je.printStackTrace();
        }
        return map;
    }

}
