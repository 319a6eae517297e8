package com.renmelia.cotweet.api;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p/>
 * This class is a representation of Tags on Message objects
 *
 */
public class Tag {
    /**
     * Wraps a tag's JSON, which may use full keys or the "UT"-prefixed keys. The object may be
     * null.
     */
    private JSONObject object;

    /**
     * Wraps the JSON representation of a Tag.
     *
     * @param object
     */
    public Tag(JSONObject object) {
        this.object = object;
    }

    /**
     * getName
     * <p/>
     * Returns the display name of the Tag
     */
    public String getName() {
        // "name" takes precedence over "UTna". Returns null if neither key is present or the
        // object is null.
        String result = null;

        if (object != null) {

            if (this.object.has("name")) {
                try {
                    return this.object.getString("name");
                } catch (JSONException e) {
                }
            }

            // Fall back to the abbreviated version
            if (this.object.has("UTna")) {
                try {
                    result = this.object.getString("UTna");
                } catch (JSONException e) {
                }
            }

        }

        return result;
    }

    /**
     * getId
     * <p/>
     * Returns the unique identifier for this Tag
     */
    public long getId() {
        // "id" takes precedence over "UTid". Returns 0 if neither key is present.
        long id = 0;

        if (object != null) {

            if (this.object.has("id")) {
                try {
                    return object.getLong("id");
                } catch (JSONException e) {
                }
            }

            // Fall back to the abbreviated version
            if (object.has("UTid")) {
                try {
                    id = object.getLong("UTid");
                } catch (JSONException e) {
                }
            }
        }

        return id;
    }

    /**
     * getWorkgroupId
     * <p/>
     * Gets the workgroup Id.
     *
     * @return The Id of the workgroup to which this Tag belongs.
     */
    public long getWorkgroupId() {
        long result = 0;

        // Unlike the name and id getters, the "UT" key is checked first here, before
        // "workgroup_id".
        if (this.object != null) {
            if (this.object.has("UTwg")) {
                try {
                    return object.getLong("UTwg");
                } catch (JSONException e) {
                }
            }

            if (this.object.has("workgroup_id")) {
                try {
                    result = object.getLong("workgroup_id");
                } catch (JSONException e) {
                }
            }
        }

        return result;
    }

    /**
     * getIsMutable
     * <p/>
     * A value indicating whether the Tag can be removed from the Message.
     *
     * @return True if the Tag may be removed from the Message.
     */
    public Boolean getIsMutable() {
        Boolean result = false;
        // A null object counts as mutable. A present object with neither flag counts as not
        // mutable.
        if (object != null) {

            if (this.object.has("UTmu")) {
                try {
                    return object.getBoolean("UTmu");
                } catch (JSONException e) {
                }
            }

            if (this.object.has("mutable")) {
                try {
                    return object.getBoolean("mutable");
                } catch (JSONException e) {
                }
            }
        } else {
            result = true;
        }

        return result;
    }

    /**
     * createTagList
     * <p/>
     * This method is used internally
     *
     * @param jsonObject A response from the API containing a list of tags
     * @return A list of Tags
     */
    public static List<Tag> createTagList(JSONObject jsonObject) {
        // Unwraps a "data" object if there is one, then looks for a "data" array and then a "tags"
        // array. If neither is found, the result is an empty list.
        JSONArray tags = null;

        JSONObject data = jsonObject;

        try {
            JSONObject innerData = data.getJSONObject("data");

            if (innerData != null) {
                data = innerData;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            tags = data.getJSONArray("data");
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        if (tags == null) {
            try {
                tags = data.getJSONArray("tags");
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        return createTagList(tags);
    }

    /**
     * createTagList
     * <p/>
     * (Internal) This method is used internally to parse a list of Tag objects from a response received from the server
     *
     * @param jsonArray A JSONArray representation of a list of tags
     * @return A list of Tags
     */
    public static List<Tag> createTagList(JSONArray jsonArray) {
        List<Tag> result = null;

        result = new ArrayList<Tag>();

        // Always returns a list, empty for a null array. Entries that are not objects are skipped.
        if (jsonArray != null) {
            for (int i = 0; i < jsonArray.length(); i++) {

                try {
                    result.add(new Tag(jsonArray.getJSONObject(i)));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            return result;
        } else {
            return result;
        }
    }

    /**
     * toJSONArray
     * <p/>
     * (Internal)
     */
    public static JSONArray toJSONArray(List<Tag> list) {
        JSONArray result = new JSONArray();

        // The list must be non-null.
        for (Tag tag : list) {
            result.put(tag.object);
        }

        return result;
    }

    @Override
    public String toString() {
        return getName();
    }

    @Override
    public boolean equals(Object o) {
        boolean result = false;

        if (o instanceof Tag) {
            // Tags are equal when either their ids or their names match. Two tags with no id both
            // report 0 and so count as equal. A tag with no name matches by id only.
            if (((Tag) o).getId() == this.getId()
                    || (((Tag) o).getName() != null && ((Tag) o).getName().equals(this.getName()))) {
                result = true;
            }
        }

        return result;
    }
}
