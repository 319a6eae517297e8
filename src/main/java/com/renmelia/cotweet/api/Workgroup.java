/*
 * Wraps a workgroup's JSON and turns its arrays into lists of approvers, channels and members.
 * Each list is built once, on first request, and kept in a field. The lists and the JSON are all
 * transient, and Java serialization goes through writeObject and readObject, which carry only the
 * JSON text. After a read every list is null and is rebuilt from the JSON when next asked for. The
 * approver list also depends on the current Context at the moment it is first built, so later
 * changes to that context are not seen while the cache lives.
 */
package com.renmelia.cotweet.api;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Workgroup implements Serializable {

    /**
     * The source for every getter. It is assigned only by the constructor and by readObject.
     */
    private transient JSONObject object = null;
    /**
     * Null means not yet built; getApprovers, getChannels and getMembers fill these on their first
     * call.
     */
    private transient List<Approver> approvers = null;
    private transient List<Channel> channels = null;
    private transient List<Member> members = null;

    public Workgroup(JSONObject json) {
        object = json;
        channels = null;
        members = null;
        approvers = null;
    }

    public JSONObject getJSONObject() {
        return object;
    }

    /**
     * A missing or non-numeric id is read as 0, and a missing name as null, both without printing
     * anything.
     */
    public int getId() {
        int retVal = 0;
        try {
            retVal = object.getInt("id");
        } catch (JSONException je) {
        }
        return retVal;
    }

    public String getName() {
        String retVal = null;
        try {
            retVal = object.getString("name");
        } catch (JSONException je) {
        }
        return retVal;
    }

    /**
     * optInt and optString give 0 and the empty string when the key is absent, so these two never
     * throw.
     */
    public int getOrganizationID() {
        return (object.optInt("organizationID"));
    }

    public String getOrganizationName() {
        return (object.optString("organizationName"));
    }

    /**
     * Builds a fresh pseudo-approver on each call, with id and agent id -1. getWorkgroupApprover
     * does the same with 0. The ids are stored as strings, not numbers.
     */
    public Approver getNoneApprover() {
        JSONObject json = null;

        try {
            json = new JSONObject();
            json.put("first_name", "None");
            json.put("last_name", "");
            json.put("id", "-1");
            json.put("agent_id", "-1");
        } catch (JSONException je) {
            je.printStackTrace();
        }
        return (new Approver(json));
    }

    public Approver getWorkgroupApprover() {
        JSONObject json = null;

        try {
            json = new JSONObject();
            json.put("first_name", "Workgroup");
            json.put("last_name", "");
            json.put("id", "0");
            json.put("agent_id", "0");
        } catch (JSONException je) {
            je.printStackTrace();
        }
        return (new Approver(json));
    }

    /**
     * The list starts with the pseudo-approvers, followed by the approvers array in order. It
     * holds only the workgroup entry when the current user requires approval, and otherwise none
     * then workgroup. A missing approvers array or a bad entry prints the trace and keeps what was
     * added so far, and that partial list stays cached.
     */
    public List<Approver> getApprovers() {
        if (approvers == null) {
            approvers = new ArrayList<Approver>();

            //--If the user requires approval, then there is no "none" option visible.
            if (Context.getCurrentContext().getUserRequiresApproval()) {
                approvers.add(getWorkgroupApprover());
            }
            else {
                approvers.add(getNoneApprover());
                approvers.add(getWorkgroupApprover());
            }

            try {
                for (int i = 0; i < object.getJSONArray("approvers").length(); i++) {
                    JSONObject json = object.getJSONArray("approvers").getJSONObject(i);
                    approvers.add(new Approver(json));
                }
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }



        return approvers;
    }

    public boolean hasFacebookChannel() {
        boolean retVal = false;
        List<Channel> channels = getChannels();
        if (channels != null) {
            // Stops at the first Facebook channel; an empty list gives false. This uses the cached
            // list, so it builds the channels on first use.
            for (Channel channel : channels) {
                if (channel.isFacebook()) {
                    retVal = true;
                    break;
                }
            }
        }
        return retVal;
    }

    public boolean hasTwitterChannel() {
        boolean retVal = false;
        List<Channel> channels = getChannels();
        if (channels != null) {
            for (Channel channel : channels) {
                if (channel.isTwitter()) {
                    retVal = true;
                    break;
                }
            }
        }
        return retVal;
    }

    /**
     * Built once from the channels array. A missing array leaves an empty cached list, and an
     * error part way through keeps the channels read before it.
     */
    public List<Channel> getChannels() {
        if (channels == null) {
            channels = new ArrayList<Channel>();
            try {
                for (int i = 0; i < object.getJSONArray("channels").length(); i++) {
                    JSONObject json = object.getJSONArray("channels").getJSONObject(i);
                    channels.add(new Channel(json));
                }
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }
        return channels;
    }

    /**
     * Builds new Channel objects from the JSON on each call and neither reads nor fills the cache.
     * The medium comparison ignores case, so twitter matches Twitter.
     */
    public List<Channel> getChannels(String medium) {
        List<Channel> withMedium = new ArrayList<Channel>();
        try {
            for (int i = 0; i < object.getJSONArray("channels").length(); i++) {
                JSONObject json = object.getJSONArray("channels").getJSONObject(i);
                Channel channel = new Channel(json);
                if (channel.getMedium().equalsIgnoreCase(medium)) {
                    withMedium.add(channel);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return withMedium;
    }

    public List<Member> getMembers() {
        if (members == null) {
            members = new ArrayList<Member>();
            try {
                for (int i = 0; i < object.getJSONArray("members").length(); i++) {
                    JSONObject json = object.getJSONArray("members").getJSONObject(i);
                    // Each member is looked up through Member.fromId using the entry's
                    // membership_id rather than built from the entry. An entry without that key
                    // stops the loop, keeping the members read so far.
                    int id = json.getInt("membership_id");
                    Member member = Member.fromId(id);
                    members.add(member);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return members;
    }

    /**
     * Returns the raw array, or null when the key is absent, so callers must handle null.
     */
    public JSONArray getSettings() {
        JSONArray settings = null;
        try {
            settings = object.getJSONArray("settings");
        } catch (JSONException e) {
        }
        return settings;
    }

    public JSONArray getChannelOverrides() {
        JSONArray channelOverrides = null;
        try {
            channelOverrides = object.getJSONArray("channel_overrides");
        } catch (JSONException e) {
        }
        return channelOverrides;
    }

    /**
     * The workgroup is written as its JSON text; the cached lists are not written and are built
     * again from the JSON on first request after reading.
     */
    private void readObject(ObjectInputStream ois) throws ClassNotFoundException, IOException {
        // Must come first to mirror writeObject, which calls defaultWriteObject before writing the
        // JSON text. With every field transient, this step carries no field values.
        ois.defaultReadObject();
        try {
            object = new JSONObject((String) ois.readObject());
        } catch (JSONException e) {
            // A string that does not parse as JSON fails the whole read as an IOException.
            throw new IOException(e);
        }
    }

    private void writeObject(ObjectOutputStream oos) throws IOException {
        oos.defaultWriteObject();
        oos.writeObject(object.toString());
    }


}
