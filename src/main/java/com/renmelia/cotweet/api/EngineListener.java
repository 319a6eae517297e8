/*
 * Callback contract with one method taking a JSONObject response.
 */
package com.renmelia.cotweet.api;

import org.json.JSONObject;

public interface EngineListener
{
    void onResponseReceived(JSONObject response);
}
