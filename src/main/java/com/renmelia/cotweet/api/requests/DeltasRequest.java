/*
 * Requests the per-filter counts of the timeline as a GET whose only parameter is the current user
 * context as JSON text. If that context object is missing, the exception is printed and the
 * request goes out with no parameters.
 */
package com.renmelia.cotweet.api.requests;

import com.renmelia.cotweet.api.Context;
import com.renmelia.cotweet.api.EngineListener;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

public class DeltasRequest extends Request {

    public DeltasRequest(EngineListener listener) {
        super(listener);
    }

    public DeltasRequest(EngineListener listener, Context context) {
        super(listener, context);
    }

    @Override
    public String getPath() {
        return "api/1/timeline/filter_counts.json";
    }

    @Override
    protected Map<String, String> getGetParameters() {
        Map<String, String> map = new HashMap<String, String>();
        try {
            map.put("context", Context.getCurrentContext().getUserContext().getJSONObject("context").toString());
        } catch (JSONException je) {
            je.printStackTrace();
        }
        return map;
    }

}
