package com.renmelia.cotweet.api;

import android.content.res.Resources;

import com.renmelia.cotweet.R;
import com.renmelia.cotweet.api.util.DateHelper;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wraps a message's JSON. Getters return a default (0, false, "" or null) for missing or mistyped
 * fields. Recipients, hash tags and links are computed on first use and cached, so later changes
 * to the wrapped object do not update them.
 */
public class Message {
    public static final int MESSAGE_TYPE_UNKNOWN = 0;
    public static final int MESSAGE_TYPE_UPDATE = 1;
    public static final int MESSAGE_TYPE_REPLY = 2;
    public static final int MESSAGE_TYPE_DIRECT_MESSAGE = 3;
    public static final int MESSAGE_TYPE_RETWEET = 4;

    private List<String> recipients = null;
    private List<String> hashTags = null;
    private List<String> links = null;

    private JSONObject object;

    public Message(JSONObject object) {
        this.object = object;
    }

    public Message() {
        this(new JSONObject());
    }

    /**
     * Text starting with "{" is parsed as a whole message object. If that parse fails, the message
     * stays empty. Any other text is stored under "message", and null leaves the message empty.
     */
    public Message(String message) {
        this();
        if (message != null) {
            if (message.startsWith("{")) {
                try {
                    object = new JSONObject(message);
                } catch (JSONException e) {
                }
            } else {
                try {
                    object.put("message", message);
                } catch (JSONException e) {
                }
            }
        }

    }

    /**
     * getJSONObject
     *
     * @return A JSON representation of the Message
     */
    public JSONObject getJSONObject() {
        return object;
    }

    /**
     * getChannelUsername
     *
     * @return The username of the channel or workgroup that sent the message
     */
    public String getChannelUsername() {
        String result = null;

        if (object.has("channel_username")) {
            try {
                result = object.getString("channel_username");
            } catch (JSONException e) {
            }
        }


        return result;
    }

    /**
     * getAssignedToId
     *
     * @return The ID of whom this conversation is assigned to
     */
    public int getAssignedToId() {
        int result = 0;
        try {
            result = object.getInt("assigned_to_id");
        } catch (JSONException e) {

        }

        return result;
    }

    /**
     * getPostType
     *
     * @return Indicates the type of Facebook post represented by the message.
     */
    public String getPostType() {
        String result = "";
        try {
            result = object.getString("post_type");
        } catch (JSONException e) {

        }

        return result;
    }

    /**
     * getMediumId
     *
     * @return The ID of the medium on which this message originated.
     */
    public String getMediumId() {
        String result = "";
        try {
            result = object.getString("medium_id");
        } catch (JSONException e) {

        }

        return result;
    }

    /**
     * getReplyToId
     *
     * @return The ID of the existing message being replied to or commented on.
     */
    public long getReplyToId() {
        long result = 0;
        try {
            result = object.getLong("reply_to_row_id");
        } catch (JSONException e) {

        }

        return result;
    }

    /**
     * getRequiresFollowup
     *
     * @return Indicates if a follow up is required on this message.
     */
    public Boolean getRequiresFollowup() {
        Boolean result = false;
        try {
            result = object.getBoolean("requires_follow_up");
        } catch (JSONException e) {

        }

        return result;
    }

    /**
     * getResponseCount
     *
     * @return The number of responses on this conversation
     */
    public int getResponseCount() {
        int result = 0;
        try {
            result = object.getInt("response_count");
        } catch (JSONException e) {

        }


        return result;
    }

    /**
     * getActivitiesCount
     *
     * @return The number of activities of all types. Does not include Tags.
     */
    public int getActivitiesCount() {
        // Counts assignments plus notes only. Tags are not included.
        int result = 0;
        if (getItemAssignments() != null) {
            result += getItemAssignments().length();
        }

        if (getItemNotes() != null) {
            result += getItemNotes().length();
        }

        return result;
    }

    /**
     * getDate
     *
     * @return This value returns either the "displayDate" or "createdAt" date values, whichever is non-null.
     */
    public Date getDate() {

        String dateString = null;

        try {
            if (!object.isNull("display_date")) {
                dateString = object.getString("display_date");
            }
        } catch (JSONException e) {

        }

        // isNull is true for both a missing key and a JSON null (which getString would return as
        // the word "null"), so the value stays null and "created_at" is tried next.
        if (dateString == null) {

            try {
                dateString = object.getString("created_at");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return DateHelper.parseDate(dateString);
    }

    /**
     * getIsScheduled
     *
     * @return Indicates whether a message is scheduled for publication in the future.
     */
    public Boolean getIsScheduled() {
        Boolean result = false;
        try {
            result = object.getBoolean("is_scheduled");
        } catch (JSONException e) {

        }

        return result;
    }

    /**
     * getScheduledDate
     *
     * @return The date of when a message will be delivered
     */
    public String getScheduledDate() {
        String result = null;
        try {
            result = object.getString("deliver_at");
        } catch (JSONException e) {

        }

        return result;
    }

    /**
     * getMessageType
     *
     * @return The type of the message, one of the MESSAGE_TYPE_ constants
     */
    public int getMessageType() {
        int result = MESSAGE_TYPE_UNKNOWN;
        try {
            result = object.getInt("message_type");
        } catch (JSONException e) {

        }

        return result;
    }


    public long getInReplyToStatusId() {
        long inReplyToStatusId = 0;

        try {
            // isNull is true for both a missing key and a JSON null. An empty string also leaves
            // the result at 0.
            if (!object.isNull("in_reply_to_status_id_str")) {
                String in_reply_to_status_id_str = object.getString("in_reply_to_status_id_str");
                if (null != in_reply_to_status_id_str && !"".equalsIgnoreCase(in_reply_to_status_id_str)) {
                    inReplyToStatusId = Long.parseLong(in_reply_to_status_id_str);
                }
            }
        } catch (JSONException e) {
            //nothing to do;
        }

        return inReplyToStatusId;
    }

    /**
     * getMessage
     *
     * @return The text of the original message
     */
    public String getMessage() {
        String result = null;
        try {
            // "message" takes precedence over "text". The result is never null: it is "" when
            // neither key is present.
            if (object.has("message")) result = object.getString("message");

            if (result == null && object.has("text")) {
                result = object.getString("text");
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (result == null) result = "";

        return result;
    }

    /**
     * getMessageHtml
     *
     * @return A string containing HTML for the Tweet. Includes links for mentions, hash tags and URLs.
     */
    public String getMessageHtml() {
        return getMessageHtml(true);
    }

    /**
     * getMessageHtml
     *
     * @param includeStyleSheet If true, include html/head style tags
     * @return A string containing HTML for the Tweet. Includes links for mentions, hash tags and URLs.
     */
    public String getMessageHtml(Boolean includeStyleSheet) {
        String result = escapeHtml(getMessage());

        for (String recipient : getRecipients()) {
            String url = null;
            try {
                // The "@" is dropped before URL encoding, so "@bob" becomes the path segment
                // "bob".
                url = URLEncoder.encode(recipient.replaceAll("@", ""), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            String text = escapeHtml(recipient);
            // getMedium defaults to "twitter", so any message without a "medium" links mentions to
            // Twitter.
            if (getMedium().toLowerCase().equals("facebook")) {
                // Pattern.quote and Matcher.quoteReplacement make the token and the anchor
                // literal, so characters like "." or "$" are not treated as regex syntax or group
                // references. The lookarounds match the whole name only, not a part of a longer
                // name or of an address.
                result = result.replaceAll("(?<!\\w)" + Pattern.quote(text) + "(?!\\w)", Matcher.quoteReplacement("<a href=\"http://www.facebook.com/profile.php?id=" + url + "\">" + text + "</a>"));
            } else {
                result = result.replaceAll("(?<!\\w)" + Pattern.quote(text) + "(?!\\w)", Matcher.quoteReplacement("<a href=\"http://www.twitter.com/" + url + "\">" + text + "</a>"));
            }
        }

        for (String tag : getHashTags()) {
            String url = null;
            try {
                // Only "@" is stripped here, so the "#" is encoded: "#java" becomes "%23java".
                url = URLEncoder.encode(tag.replaceAll("@", ""), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            String text = escapeHtml(tag);
            result = result.replaceAll("(?<!\\w)" + Pattern.quote(text) + "(?!\\w)", Matcher.quoteReplacement("<a href=\"http://twitter.com/#!/search/" + url + "\">" + text + "</a>"));
        }

        for (String link : getLinks()) {
            try {
                String text = escapeHtml(link);
                result = result.replaceAll(Pattern.quote(text), Matcher.quoteReplacement("<a href=\"" + text + "\">" + text + "</a>"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (includeStyleSheet) {
            result = "<html><head><style>body { margin:0; } a, a:link, a:active, a:hover, a:visited { color: #357bbf; }</style></head><body>"
                + result + "</body></html>";
        }

        return result;
    }

    /**
     * Escapes &, <, > and double quotes one character at a time, so an existing "&amp;" becomes
     * "&amp;amp;" and is not left as is. Single quotes pass through. The text must be non-null.
     */
    private static String escapeHtml(String text) {
        StringBuilder sb = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * getLinks
     *
     * @return a list of the text of the links present in the Tweet
     */
    public List<String> getLinks() {
        if (links == null) {
            links = new ArrayList<String>();

            String regex = "((mailto\\:|(news|(ht|f)tp(s?))\\://){1}[^\\s\\(\\)\\[\\]\\{\\}]+)";
            Pattern pattern = Pattern.compile(regex);

            Matcher matcher = pattern.matcher(getMessage());

            while (matcher.find()) {
                if (!links.contains(matcher.group())) {
                    links.add(matcher.group());
                }
            }
            return links;
        } else {
            return links;
        }
    }

    /**
     * getInReplyToUserId
     *
     * @return The user ID of the Twitterer being replied to
     */
    public int getInReplyToUserId() {
        int result = 0;
        try {
            result = object.getInt("in_reply_to_user_id");
        } catch (JSONException e) {

        }

        return result;
    }

    /**
     * getChannelId
     *
     * @return The ID of the channel or workgroup that sent the message
     */
    public int getChannelId() {
        int result = 0;

        try {
            if (object.has("channel_id")) {
                result = object.getInt("channel_id");
            } else if (object.has("channels")) {
                // Falls back to the first entry of "channels". An empty array throws, so the
                // result stays 0.
                result = object.getJSONArray("channels").getInt(0);
            }

        } catch (JSONException e) {
        }


        return result;
    }

    public Object getContributor() {
        return null;
    }

    /**
     * getIsClosed
     *
     * @return A value indicating whether the message is closed
     */
    public Boolean getIsClosed() {
        Boolean isClosed = false;
        try {
            isClosed = object.getBoolean("is_closed");
        } catch (JSONException e) {

        }

        return isClosed;
    }

    /**
     * getInReplyToScreenName
     *
     * @return The username of the Twitterer being replied to
     */
    public String getInReplyToScreenName() {
        String result = null;
        try {
            result = object.getString("in_reply_to_screen_name");
        } catch (JSONException e) {

        }

        return result;
    }

    /**
     * getAssignedById
     *
     * @return The ID of the agent who assigned the message.
     */
    public int getAssignedById() {
        int assignedBy = 0;
        try {
            assignedBy = object.getInt("assigned_by_id");
        } catch (JSONException e) {

        }

        return assignedBy;
    }

    /**
     * getDirectMessageId
     *
     * @return A unique identifier for the DM
     */
    public long getDirectMessageId() {
        long result = 0;

        try {
            // Read as a string, then parsed to long, as direct message ids pass the int range. A
            // non-numeric value yields 0.
            result = Long.parseLong(object.getString("direct_message_id_str"));
        } catch (JSONException | NumberFormatException e) {

        }

        return result;
    }

    /**
     * getTags
     *
     * @return Returns a list of the Tags assigned to the Message
     */
    public List<Tag> getTags() {
        List<Tag> result = null;
        try {
            // A missing "tags" key gives an empty list, never null.
            result = Tag.createTagList(object.getJSONArray("tags"));
        } catch (JSONException e) {
            result = new ArrayList<Tag>();
        }

        return result;
    }

    /**
     * setTags
     *
     * @param value A list of the tags to assign to the Message
     */
    public void setTags(List<Tag> value) {
        try {
            // Replaces the whole "tags" value. The list must be non-null because toJSONArray
            // iterates it.
            object.put("tags", Tag.toJSONArray(value));
        } catch (JSONException e) {
        }
    }


    /**
     * getOrganizationMembershipId
     *
     * @return The unique identifier of the sending agent's membership in the organization
     */
    public int getOrganizationMembershipId() {
        int id = 0;
        try {
            id = object.getInt("organization_membership_id");
        } catch (JSONException e) {
        }

        return id;
    }

    /**
     * getIsInbound
     *
     * @return Indicates if the message is inbound
     */
    public Boolean getIsInbound() {
        Boolean result = false;
        try {
            result = object.getBoolean("inbound");
        } catch (JSONException e) {
        }

        return result;
    }

    /**
     * getTweetId
     *
     * @return The raw string ID value of this tweet
     */
    public String getTweetId() {
        // optString returns "" rather than null when the key is absent.
        return object.optString("tweet_id_str");
    }

    /**
     * Gets a value indicating whether this instance requires create.
     *
     * @return True if the Message has no channel or is marked as requiring creation.
     */
    public Boolean getRequiresCreate() {
        Boolean result = false;
        try {
            // A channel id of 0 forces true without reading "requires_create". Otherwise a missing
            // flag leaves false.
            result = getChannelId() == 0 ? true : object.getBoolean("requires_create");
        } catch (JSONException e) {
        }
        return result;
    }

    /**
     * getTo
     *
     * @return Returns a User object containing information about who the Message was directed to
     */
    public User getTo() {
        User result = null;
        try {
            // Each successful lookup overwrites the previous one, so "to_twitterer" wins over
            // "to".
            result = new User(object.getJSONObject("to"));
        } catch (JSONException e) {
            //do nothing
        }

        try {
            result = new User(object.getJSONObject("to_twitterer"));
        } catch (JSONException e) {
            //do nothing
        }

        // The flat fallback needs all three fields. If any one is missing, the result is null.
        if (result == null) {
            result = new User();
            try {
                result.setName(object.getString("to_user"));
                result.setId(object.getLong("to_user_id"));
                result.setImageUrl(object.getString("profile_image_url"));
            } catch (JSONException e) {
                result = null;
            }
        }

        return result;
    }

    /**
     * notes
     *
     * @return Returns the text of the notes associated with this Message
     */
    public String notes() {
        String result = null;
        try {
            result = object.getString("notes");
        } catch (JSONException e) {
        }

        return result;
    }

    /**
     * getFrom
     *
     * @return Returns a User object containing information about who the Message was sent from
     */
    public User getFrom() {
        // Lookups run in order and each success overwrites the last, so the precedence is "user",
        // then "twitterer", then "from".
        User result = null;
        try {
            result = new User(object.getJSONObject("from"));
        } catch (JSONException e) {
            //do nothing, keep going to next
        }

        try {
            result = new User(object.getJSONObject("twitterer"));
        } catch (JSONException e) {
        }

        try {
        	result = new User(object.getJSONObject("user"));
        } catch(JSONException e){
        	
        }
        
        if(result != null)
        	return result;
        
        // From here a User is always returned, never null. Fields set before a failing read are
        // kept.
        result = new User();
        try {
            // Without "from_user", the sender is taken from the current workgroup channel whose id
            // equals getChannelId(). If no channel matches, the User stays empty.
            if (!object.has("from_user")) {
                // Take the sender from the matching channel of the current workgroup
                int channelId = getChannelId();

                Workgroup workgroup = Context.getCurrentContext().getCurrentWorkgroup();

                List<Channel> availableChannels = workgroup.getChannels();
                for (Channel channel : availableChannels) {
                    if (channel.getId() == channelId) {
                        result.setImageUrl(channel.getImageUrl());
                        result.setName(channel.getUsername());
                        break;
                    }
                }


            } else {
                result.setName(object.getString("from_user"));
                result.setId(object.getLong("from_user_id"));
                result.setImageUrl(object.getString("profile_image_url"));

            }
        } catch (JSONException e) {
        }
        
        return result;
    }

    /**
     * getItemNotes
     *
     * @return Returns a list of notes associated with the Message
     */
    public JSONArray getItemNotes() {
        JSONArray result = null;

        try {
            result = object.getJSONArray("item_notes");
        } catch (JSONException e) {
        }

        return result;
    }

    public JSONArray getApprovalItems() {
        JSONArray approvalItems = null;
        try {
            approvalItems = object.getJSONArray("item_approvals");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return approvalItems;
    }

    public JSONObject getApprovalItem() {
        JSONArray array = getApprovalItems();

        if (array != null && array.length() > 0) {
            try {
                // The last approval entry is taken as the current one.
                return array.getJSONObject(array.length() - 1);
            } catch (JSONException ex) {
                ex.printStackTrace();
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * getRecipients
     *
     * @return Returns the sender's user name followed by the user names referenced in the body of the message. The referenced names are
     * found through a regular expression, so are not necessarily the same as directly replying to someone.
     */
    public List<String> getRecipients() {
        // The list holds the sender first, then the mentions in order of appearance, each only
        // once. The sender entry is added only when the sender's user name is known.
        if (recipients == null) {

            recipients = new ArrayList<String>();

            if (getFrom().getUsername() != null) {
                recipients.add("@" + getFrom().getUsername());
            }

            Pattern pattern = Pattern.compile("\\B@\\w+");
            Matcher matcher = pattern.matcher(getMessage());

            while (matcher.find()) {
                if (!recipients.contains(matcher.group())) {
                    recipients.add(matcher.group());
                }
            }

            return recipients;
        } else {
            return recipients;
        }
    }

    /**
     * getHashTags
     *
     * @return Returns a list of hash tags used in the body of the message. This is achieved through a regular expression.
     */
    public List<String> getHashTags() {
        if (hashTags == null) {
            // As with recipients and links, a repeated hash tag is kept once.
            Pattern pattern = Pattern.compile("\\B#\\w+");
            Matcher matcher = pattern.matcher(getMessage());

            hashTags = new ArrayList<String>();

            while (matcher.find()) {
                if (!hashTags.contains(matcher.group())) {
                    hashTags.add(matcher.group());
                }
            }

            return hashTags;
        } else {
            return hashTags;
        }
    }

    /**
     * getTweetedAt
     *
     * @return Returns the date and time that the message was tweeted, based on the tweeted_at property or else created_at
     */
    public Date getTweetedAt() {
        String dateString = null;

        try {
            if (!object.isNull("tweeted_at")) {
                dateString = object.getString("tweeted_at");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // As with getDate, a missing or null "tweeted_at" leaves the result null, which leads to
        // the "created_at" fallback.
        if (dateString == null) {
            try {
                //Fall back to created_at
                dateString = object.getString("created_at");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return DateHelper.parseDate(dateString);

    }

    /**
     * getMessageTypeName
     *
     * @return Returns the value of message_type field as string.
     */

    public String getMessageTypeName() {
        String result = null;

        try {
            result = object.getString("message_type_string");
        } catch (JSONException e) {
            //do nothing
        }

        return result;
    }

    /**
     * Gets the bar color for the message type, or for the Facebook post type
     *
     * @param context Application context
     * @return Color value
     */
    public int getHighlightColor(android.content.Context context) {
        Resources res = context.getResources();

        int resID;
        switch (getMessageType()) {
            case MESSAGE_TYPE_UPDATE:
                resID = R.color.colorBarMessage;
                break;

            case MESSAGE_TYPE_REPLY:
                resID = R.color.colorBarReply;
                break;

            case MESSAGE_TYPE_DIRECT_MESSAGE:
                resID = R.color.colorBarDirectMessage;
                break;

            case MESSAGE_TYPE_RETWEET:
                resID = R.color.colorBarRetweet;
                break;

            // Unknown types use colorBarUnknown. On Facebook, both posts and comments use the post
            // bar color.
            default:
                resID = R.color.colorBarUnknown;
                if ("facebook".equalsIgnoreCase(getMedium())) {
                    if ("post".equalsIgnoreCase(getPostType())) {
                        resID = R.color.colorFBPost;
                    } else if ("comment".equalsIgnoreCase(getPostType())) {
                        resID = R.color.colorFBPost;
                    }
                }
                break;
        }

        return res.getColor(resID);
    }

    /**
     * Gets the font color for the message type, or for the Facebook post type
     *
     * @param context Application context
     * @return Color value
     */
    public int getFontColor(android.content.Context context) {
        Resources res = context.getResources();

        // Updates keep this default, as does any unknown non-Facebook message.
        int resID = R.color.colorBarUnknown;
        switch (getMessageType()) {
            case MESSAGE_TYPE_UPDATE:
                break;

            case MESSAGE_TYPE_REPLY:
                resID = R.color.colorBarReply;
                break;

            case MESSAGE_TYPE_DIRECT_MESSAGE:
                resID = R.color.colorBarDirectMessage;
                break;

            case MESSAGE_TYPE_RETWEET:
                resID = R.color.colorBarRetweet;
                break;

            default:
                if ("facebook".equalsIgnoreCase(getMedium())) {
                    if ("post".equalsIgnoreCase(getPostType())) {
                        resID = R.color.textFBPost;
                    } else if ("comment".equalsIgnoreCase(getPostType())) {
                        resID = R.color.textFBComent;
                    }
                }
                break;
        }

        return res.getColor(resID);
    }

    /**
     * getRetweetCount
     *
     * @return Returns the number of retweets
     */

    public int getRetweetCount() {
        int result = 0;
        try {
            result = object.getInt("retweet_count");
        } catch (JSONException e) {
        }

        return result;
    }

    /**
     * getItemAssignments
     *
     * @return Returns a list of assignments associated with the Message
     */
    public JSONArray getItemAssignments() {
        JSONArray result = null;
        try {
            result = object.getJSONArray("item_assignments");
        } catch (JSONException e) {
        }

        return result;
    }

    /**
     * getSentiment
     *
     * @return The sentiment score of the message, if available
     */
    public int getSentiment() {
        int result = 0;
        try {
            result = object.getInt("sentiment");
        } catch (JSONException e) {
        }

        return result;
    }

    /**
     * getSerial
     *
     * @return The serial id of the message
     */
    public long getSerial() {
        long result = 0;
        try {
            result = object.getLong("serial");
        } catch (JSONException e) {
        }

        return result;
    }

    /**
     * getFilterId
     *
     * @return The id of the filter of the message
     */
    public int getFilterId() {
        int result = 0;
        try {
            result = object.getInt("filter_id");
        } catch (JSONException e) {
        }

        return result;
    }

    /**
     * getId
     *
     * @return The ID of the message
     */
    public long getId() {
        long id = 0;
        try {
            id = object.getLong("id");
        } catch (JSONException e) {
        }

        return id;
    }

    /**
     * getInReplyToUpdateId
     *
     * @return The ID of the update being replied to.
     */
    public long getInReplyToUpdateId() {
        long inReplyToUpdateId = 0;
        try {
            inReplyToUpdateId = object.getLong("in_reply_to_update_id");
        } catch (JSONException e) {
        }

        return inReplyToUpdateId;
    }

    public String getMedium() {
        String medium = "twitter";
        try {
            medium = object.getString("medium");
        } catch (JSONException e) {
        }

        return medium;
    }

    /**
     * Sorts activities by "created_at", oldest first. Entries lacking "created_at" compare as
     * equal. Collections.sort is stable, so ties keep assignments ahead of notes.
     */
    public JSONArray getSortedActivities() {
        JSONArray activities = getActivities();
        try {
            ArrayList<JSONObject> entries = new ArrayList<JSONObject>();

            for (int i = 0; i < activities.length(); i++) {
                entries.add(activities.getJSONObject(i));
            }

            Collections.sort(entries, new Comparator<JSONObject>() {
                public int compare(JSONObject entry1, JSONObject entry2) {
                    int val = 0;

                    try {
                        String date1String = entry1.getString("created_at");
                        String date2String = entry2.getString("created_at");

                        Date date1 = DateHelper.parseDate(date1String);
                        Date date2 = DateHelper.parseDate(date2String);

                        val = date1.compareTo(date2);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    return val;
                }
            });

            // The sorted order is copied into a new array. If reading an element fails earlier,
            // the unsorted array is returned instead.
            activities = new JSONArray();

            for (int i = 0; i < entries.size(); i++) {
                activities.put(entries.get(i));
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return activities;
    }

    /**
     * getActivities
     *
     * @return A combined array of itemAssignments and ItemNotes. Item assignments will have an 'activityType' property of 'assignment',
     * notes one of 'note'
     */
    public JSONArray getActivities() {
        // Assignments come before notes. The "activityType" key is written into the JSON objects
        // held by this message's own arrays, so the message data itself gains that key.
        JSONArray result = new JSONArray();

        if (getItemAssignments() != null) {
            for (int i = 0; i < getItemAssignments().length(); i++) {
                try {
                    JSONObject activity;
                    activity = getItemAssignments().getJSONObject(i);
                    activity.put("activityType", "assignment");
                    result.put(activity);
                } catch (JSONException e) {
                    // Ignore it
                }
            }
        }

        if (getItemNotes() != null) {
            for (int i = 0; i < getItemNotes().length(); i++) {
                try {
                    JSONObject activity;
                    activity = getItemNotes().getJSONObject(i);
                    activity.put("activityType", "note");
                    result.put(activity);
                } catch (JSONException e) {
                    // Ignore it
                }
            }
        }

        return result;
    }

    /**
     * createMessageList
     *
     * @param jsonObject A response from the server containing a list of messages
     * @return Returns a list of message objects parsed from the JSON representation returned from the server
     */
    public static List<Message> createMessageList(JSONObject jsonObject) {
        // Accepts a list under "data" (either as an array, or as an object holding "items" or
        // "statuses"), or directly under "items" or "statuses", checked in that order. Always
        // returns a list, empty if nothing is found. Entries that are not objects are skipped.
        List<Message> result = null;

        JSONArray messages = null;

        JSONObject data = jsonObject;

        JSONObject innerData;
        try {
            innerData = data.getJSONObject("data");

            if (innerData != null) {
                data = innerData;
            }
        } catch (JSONException e) {
            try {
                messages = data.getJSONArray("data");
            } catch (JSONException e1) {
                e1.printStackTrace();
            }

        }

        if (messages == null) {
            try {
                messages = data.getJSONArray("items");
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        if (messages == null) {
            try {
                messages = data.getJSONArray("statuses");
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        result = new ArrayList<Message>();

        if (messages != null) {
            for (int i = 0; i < messages.length(); i++) {

                try {
                    result.add(new Message(messages.getJSONObject(i)));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            return result;
        } else {
            return result;
        }
    }
}
