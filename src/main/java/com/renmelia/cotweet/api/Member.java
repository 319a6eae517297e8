package com.renmelia.cotweet.api;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wraps one member's JSON. Every getter reads the wrapped object on each call and turns a missing
 * or unreadable field into 0 or null instead of throwing.
 */
public class Member {
    private JSONObject object;

    public Member(JSONObject object) {
        this.object = object;
    }

    /**
     * getId
     *
     * @return An ID of a member
     */
    public Integer getId() {
        Integer id = 0;

        // A missing "id" and a non-numeric "id" both give 0, so 0 cannot tell absence from a real
        // value.
        if (!object.has("id")) {
            return id;
        }

        try {
            id = object.getInt("id");

        } catch (JSONException e) {
            id = 0;
        }

        return id;
    }

    /**
     * getAgentId
     *
     * @return An ID of the member's agent
     */
    public Integer getAgentId() {
        Integer agentId = 0;

        if (!object.has("agent_id")) {
            return agentId;
        }

        try {
            agentId = object.getInt("agent_id");

        } catch (JSONException e) {
            agentId = 0;
        }

        return agentId;
    }

    /**
     * getDisplayName
     *
     * @return A display name for the member
     */
    public String getDisplayName() {
        String displayName = null;
        if (object.has("display_name")) {
            try {
                displayName = object.getString("display_name");
            } catch (JSONException e) {
            }
        }

        return displayName;
    }

    /**
     * getFirstName
     *
     * @return The first name of the member
     */
    public String getFirstName() {
        String firstName = null;
        if (object.has("first_name")) {
            try {
                firstName = object.getString("first_name");
            } catch (JSONException e) {
            }
        }

        return firstName;
    }

    /**
     * getLastName
     *
     * @return The last name of the member
     */
    public String getLastName() {
        String lastName = null;
        if (object.has("last_name")) {
            try {
                lastName = object.getString("last_name");
            } catch (JSONException e) {
            }
        }

        return lastName;
    }

    /**
     * getIsYou
     *
     * @return Indicates if the member is the current user's agent
     */
    public Boolean getIsYou() {
        Boolean isYou = false;
        try {
            // Compares the current user's context agent_id with this member's agent_id. A missing
            // "context" or "agent_id" throws JSONException and reads as false.
            isYou = Context.getCurrentContext().getUserContext().getJSONObject("context").getInt("agent_id") == this.getAgentId() ? true : false;
        } catch (JSONException e) {
            isYou = false;
        }

        return isYou;
    }

	@Override
	public boolean equals(Object o){
		// Members are equal when their ids match, so two members that both lack an id report 0 and
		// compare equal.
		if(o != null && o instanceof Member && ((Member)o).getId().equals(getId())){
			return true;
		} else {
			return false;
		}
	}

	@Override
	public int hashCode(){
		// Hashes the id that equals compares, so equal members land in the same bucket.
		return getId().hashCode();
	}

	public static Member fromId(int id){
		// Looks the id up in the current context's member map and returns null when it is not
		// there.
		if(Context.getCurrentContext().getMembers().containsKey(id)){
			return Context.getCurrentContext().getMembers().get(id);
		} else {
			return null;
		}
	}
}
