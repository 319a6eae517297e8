/*
 * Wraps one approver's JSON record and reads its fields by key with the opt getters, so a missing
 * key gives an empty string, 0 or false instead of throwing. getJSONObject hands out the same
 * object the getters read, so changes made through it show up in them.
 */
package com.renmelia.cotweet.api;

import org.json.JSONException;
import org.json.JSONObject;

public class Approver {
  /**
   * Replaced only when the String constructor parses text successfully.
   */
  private JSONObject _object = new JSONObject();

  public Approver(String json) {
    if (json == null) {
      _object = new JSONObject();
    }
    else {
      try {
        // Text that does not start with "{", or fails to parse, leaves _object empty, so the
        // getters give their defaults.
        if (json.startsWith("{")) {
          _object = new JSONObject(json);
        }
      }
      catch (JSONException ex) {
        ex.printStackTrace();
      }
    }
  }

  public Approver(JSONObject jsonObject) {
    // Kept as given; a null here makes every getter throw NullPointerException.
    _object = jsonObject;
  }

  public JSONObject getJSONObject() {
    return _object;
  }
  
  @SuppressWarnings("unused")
  public String getApproverFullName() {
    // The first name is not trimmed; with both names missing the result is a single space.
    String name = _object.optString("first_name").concat(" ");
    name = name.concat(_object.optString("last_name").trim());
    return name;
  }

  public String getApproverFirstName() {
    return _object.optString("first_name").trim();
  }

  @SuppressWarnings("unused")
  public String getApproverLastName() {
    return _object.optString("last_name").trim();
  }
  
  @SuppressWarnings("unused")
  public String getID() {
    return _object.optString("id");
  }

  @SuppressWarnings("unused")
  public long getNumericID() {
    // A missing or non-numeric id gives 0.
    return _object.optLong("id");
  }
  
  @SuppressWarnings("unused")
  public Boolean getIsActive() {
    return _object.optBoolean("active");
  }
  
  @SuppressWarnings("unused")
  public String getAgentID() {
    return _object.optString("agent_id");
  }
  
  @SuppressWarnings("unused")
  public long getNumericAgentID() {
    return _object.optLong("agent_id");
  }
  
  @SuppressWarnings("unused")
  public String getEmailAddress() {
    return _object.optString("invite_email");
  }
  
  @SuppressWarnings("unused")
  public String getOrganizationID() {
    return _object.optString("organization_id");
  }
  
  @SuppressWarnings("unused")
  public String getRoleID() {
    return _object.optString("role_id");
  }
}
