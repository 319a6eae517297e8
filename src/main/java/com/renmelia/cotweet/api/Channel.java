/*
 * Wraps a channel's JSON record, built from JSON text, a bare username or an existing object. The
 * getters read by key with strict get calls and swallow the JSONException, so a missing or
 * mistyped key yields null or 0. isFacebook and isTwitter compare the medium case-insensitively
 * and are false when it is missing.
 */
package com.renmelia.cotweet.api;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Channel {
  private JSONObject _object = new JSONObject();
  
  public Channel(String username) {
    if (username == null) {
      _object = new JSONObject();
    }
    else {
      try {
        // A leading "{" means full channel JSON; any other text is taken as a bare username. A
        // parse failure leaves _object empty.
        if (username.startsWith("{")) {
          _object = new JSONObject(username);
        }
        else {
          // A bare username "ann" becomes {"username":"ann"}, so only getUsername returns a value.
          _object = new JSONObject().put("username", username);
        }
      }
      catch (JSONException ex) {
        ex.printStackTrace();
      }
    }
  }

  public Channel(JSONObject jsonObject) {
    _object = jsonObject;
  }

  public JSONObject getJSONObject() {
    return _object;
  }
  public boolean isFacebook() {
    boolean returnValue = false;
    // The constant comes first, so a missing medium (null) gives false instead of throwing.
    if ("facebook".equalsIgnoreCase(this.getMedium()))
      returnValue = true;
    return returnValue;
  }

  public boolean isTwitter() {
    boolean returnValue = false;
    if ("twitter".equalsIgnoreCase(this.getMedium()))
      returnValue = true;
    return returnValue;
  }
  public String getUsername() {
    String val = null;
    try {
      val = _object.getString("username");
    }
    catch (JSONException ex) {  }
    return val;
  }

  /**
   * The medium name of this channel, such as twitter or facebook
   */
  public String getMedium() {
    String val = null;
    try {
      val = _object.getString("medium");
    }
    catch (JSONException ex) {  }
    return val;
  }

  public int getMediumId() {
    int val = 0;
    try {
      // A value that is absent or not a number gives 0.
      val = _object.getInt("medium_id");
    }
    catch (JSONException ex) {  }
    return val;
  }

  public long getId() {
    long val = 0;
    try {
      val = _object.getLong("id");
    }
    catch (JSONException ex) {  }
    return val;
  }

  public String getImageUrl() {
    String val = null;
    try {
      val = _object.getString("image_url");
    }
    catch (JSONException ex) {  }
    return val;
  }

  public JSONArray getSettings() {
    JSONArray val = null;
    try {
      // Gives null, not an empty array, when settings are absent or not an array.
      val = _object.getJSONArray("settings");
    }
    catch (JSONException ex) {  }
    return val;
  }
}
