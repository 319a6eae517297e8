/*
 * Wraps a JSON object that describes a Twitter account and reads its image addresses, name,
 * username and id from fixed keys. Each getter reads the shared object on every call, so changes
 * made through getJSONObject show up in later reads. A missing or mistyped key prints the stack
 * trace and gives null, or 0 for the id.
 */
package com.renmelia.cotweet.api;

import org.json.JSONException;
import org.json.JSONObject;

public class Twitterer {

    private JSONObject object = null;

    public Twitterer(JSONObject json) {
        object = json;
    }

    public Twitterer() {
        // Starts from an empty object, so every getter takes its error path until keys are added
        // through getJSONObject.
        this(new JSONObject());
    }

    public JSONObject getJSONObject() {
        return object;
    }

    public String getImageUrl() {
        String retVal = null;
        try {
            retVal = object.getString("image_url");
        } catch (JSONException je) {
            je.printStackTrace();
        }
        return retVal;
    }

    public String getName() {
        String retVal = null;
        try {
            retVal = object.getString("name");
        } catch (JSONException je) {
            je.printStackTrace();
        }
        return retVal;
    }

    public String getUsername() {
        String retVal = null;
        try {
            retVal = object.getString("username");
        } catch (JSONException je) {
            je.printStackTrace();
        }
        return retVal;
    }

    public int getId() {
        int retVal = 0;
        try {
            retVal = object.getInt("id");
        } catch (JSONException je) {
            je.printStackTrace();
        }
        return retVal;
    }

    public String getLargeImageUrl() {
        String retVal = null;
        try {
            retVal = object.getString("large_image_url");
        } catch (JSONException je) {
            je.printStackTrace();
        }
        return retVal;
    }

}
