/*
 * Wraps a user's JSON object for either network, with getters and setters that read and write
 * fixed keys of that one shared object. getImageUrl and getUsername try several keys in turn and
 * end on a value built from other fields, so they return something even when the preferred key is
 * absent. The other getters print the stack trace and return null or 0 instead. Two static helpers
 * pull a user name out of a profile address and touch no instance.
 */
package com.renmelia.cotweet.api;

import org.json.JSONException;
import org.json.JSONObject;

public class User {

    private JSONObject object = null;

    public User(JSONObject json) {
        object = json;
    }

    public User() {
        this(new JSONObject());
    }

    public JSONObject getJSONObject() {
        return object;
    }

    /**
     * Tries image_url, then profile_image_url, and at last builds a Graph API picture address from
     * getId. The exceptions from the first two reads are dropped so that the next source is tried.
     * With neither key and no id, getId gives 0 and the built address holds 0.
     */
    public String getImageUrl() {
        String retVal = null;
        try {
            retVal = object.getString("image_url");
        } catch (JSONException je) {
        }
        if (retVal == null) {
            try {
                retVal = object.getString("profile_image_url");
            } catch (JSONException je) {
            }
        }
        if (retVal == null) {
            retVal = "https://graph.facebook.com/" + getId() + "/picture";
        }
        return retVal;
    }

    public void setImageUrl(String value) {
        try {
            object.put("image_url", value);
        } catch (JSONException je) {
            je.printStackTrace();
        }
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

    public void setName(String value) {
        try {
            object.put("name", value);
        } catch (JSONException je) {
            je.printStackTrace();
        }
    }

    /**
     * Falls back from username to screen_name and then to getName, so a user with only a name
     * still gets one. If name is missing too, the result is null and getName prints the trace.
     */
    public String getUsername() {
        String retVal = null;
        try {
            retVal = object.getString("username");
        } catch (JSONException je) {
        }
        if (retVal == null) {
            try {
                retVal = object.getString("screen_name");
            } catch (JSONException je) {
            }
        }
        if (retVal == null) {
            retVal = getName();
        }
        return retVal;
    }

    public void setUsername(String value) {
        try {
            object.put("username", value);
        } catch (JSONException je) {
            je.printStackTrace();
        }
    }

    /**
     * Read as a long. A missing or non-numeric id prints the trace and gives 0, and that 0 also
     * ends up in the picture address built by getImageUrl.
     */
    public long getId() {
        long retVal = 0;
        try {
            retVal = object.getLong("id");
        } catch (JSONException je) {
            je.printStackTrace();
        }
        return retVal;
    }

    public void setId(long value) {
        try {
            object.put("id", value);
        } catch (JSONException je) {
            je.printStackTrace();
        }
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

    public void setLargeImageUrl(String value) {
        try {
            object.put("large_image_url", value);
        } catch (JSONException je) {
            je.printStackTrace();
        }
    }

    /**
     * Takes the text after the first twitter.com/, matched without regard to case. If that text
     * has a slash, it drops everything up to and including the first one, then cuts any query. For
     * twitter.com/#!/jack?x=1 the steps give #!/jack?x=1, then jack?x=1, then jack. For
     * twitter.com/jack/status/9 the text becomes status/9, which still has a slash, so the result
     * is null. twitter.com/jack/ leaves an empty string, and null or non-matching input gives
     * null.
     */
    public static String extractTwitterUsername(String url) {
        String twitterUsername = null;
        if (url != null) {
            String query = "twitter.com/";
            int inx = url.toLowerCase().indexOf(query);
            if (inx >= 0) {
                twitterUsername = url.substring(inx + query.length());
                if (twitterUsername.contains("/")) {
                    twitterUsername = twitterUsername.substring(twitterUsername.indexOf("/") + 1);
                }
                if (twitterUsername.contains("?")) {
                    twitterUsername = twitterUsername.substring(0, twitterUsername.indexOf("?"));
                }
                // A path that is not a user name, such as "search/%23tag", names no one.
                if (twitterUsername.contains("/")) {
                    twitterUsername = null;
                }
            }
        }
        return twitterUsername;
    }

    /**
     * Takes the text after the first facebook.com/, keeps what follows the first id= if there is
     * one, then cuts at the first slash and the first ampersand. For
     * facebook.com/profile.php?id=123&ref=x the steps give profile.php?id=123&ref=x, then
     * 123&ref=x, then 123. For facebook.com/jane/photos the result is jane. Null or non-matching
     * input gives null.
     */
    public static String extractFacebookUsername(String url) {
        String facebookUsername = null;
        if (url != null) {
            String query = "facebook.com/";
            int inx = url.toLowerCase().indexOf(query);
            if (inx >= 0) {
                facebookUsername = url.substring(inx + query.length());
                if (facebookUsername.contains("id=")) {
                    facebookUsername = facebookUsername.substring(facebookUsername.indexOf("id=") + 3);
                }
                if (facebookUsername.contains("/")) {
                    facebookUsername = facebookUsername.substring(0, facebookUsername.indexOf("/"));
                }
                if (facebookUsername.contains("&")) {
                    facebookUsername = facebookUsername.substring(0, facebookUsername.indexOf("&"));
                }
            }
        }
        return facebookUsername;
    }

}
