/*
 * Builds a comment on a Facebook post that is either posted now, scheduled, or submitted for
 * approval. getPath and getPostParameters apply the same approval test, so the submit path and the
 * assigned_to_id parameter always go together. Of the four approval types, only APPROVAL_SUBMIT
 * changes the request here.
 */
package com.renmelia.cotweet.api.requests;

import com.renmelia.cotweet.api.Context;
import com.renmelia.cotweet.api.EngineListener;
import com.renmelia.cotweet.api.util.DateHelper;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

public class FacebookCommentRequest extends Request {
    public static final int APPROVAL_NONE = 0;
    public static final int APPROVAL_APPROVE = 1;
    public static final int APPROVAL_UPDATE = 2;
    public static final int APPROVAL_SUBMIT = 3;

    private int approvalMessageType = APPROVAL_NONE;
    /**
     * -1 means no approver. Any value from 0 up, combined with APPROVAL_SUBMIT, routes the comment
     * to approval.
     */
    private long approver = -1;
    /**
     * Null means post now. A date schedules delivery unless the comment goes to approval.
     */
    private Date deliverAt;
    private long channelId;
    private String mediumId;
    private long messageId;
    private String message;

    public FacebookCommentRequest(EngineListener listener) {
        super(listener);
    }

    public FacebookCommentRequest(EngineListener listener, Context context) {
        super(listener, context);
    }

    public int getApprovalMessageType() {
        return approvalMessageType;
    }

    public void setApprovalMessageType(int aType) {
        approvalMessageType = aType;
    }

    public long getApprover() {
        return approver;
    }

    public void setApprover(long approver) {
        this.approver = approver;
    }

    public Date getDeliverAt() {
        return deliverAt;
    }

    public void setDeliverAt(Date deliverAt) {
        this.deliverAt = deliverAt;
    }

    public long getChannelId() {
        return channelId;
    }

    public void setChannelId(long channelId) {
        this.channelId = channelId;
    }

    public String getMediumId() {
        return mediumId;
    }

    public void setMediumId(String mediumId) {
        this.mediumId = mediumId;
    }

    public long getMessageId() {
        return messageId;
    }

    public void setMessageId(long messageId) {
        this.messageId = messageId;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    @Override
    public String getPath() {
        String path;

        // Approval takes precedence over scheduling. Type SUBMIT with approver 7 and a delivery
        // date goes to submit, while type SUBMIT with approver -1 and a date goes to schedule.
        if ((approvalMessageType == APPROVAL_SUBMIT) && (getApprover() >= 0))
            path  = "api/2/message/approval/submit";
        else if (deliverAt == null)
            path  = "api/2/messages/post";
        else
            path  = "api/2/messages/schedule";

        return (path);
    }

    @Override
    protected Map<String, String> getPostParameters() {
        Map<String, String> map = new HashMap<String, String>();

        try {
            map.put("context", Context.getCurrentContext().getUserContext().getJSONObject("context").toString());
        } catch (JSONException je) {
            je.printStackTrace();
        }

        if ((approvalMessageType == APPROVAL_SUBMIT) && (getApprover() >= 0))
            map.put("assigned_to_id", Long.toString(approver));

        // The message type constant comes from SendMessageRequest. mediumId is sent as the post
        // id, and messageId as the post being responded to.
        map.put("update[facebook][message_type]", Integer.toString(SendMessageRequest.MESSAGE_TYPE_FACEBOOK_COMMENT));
        map.put("channels[]", Long.toString(channelId));
        map.put("update[facebook][message]", message);
        map.put("update[facebook][post_id]", mediumId);
        map.put("update[facebook][in_response_to_post_id]", Long.toString(messageId));

        // Added whenever a date is set, including on the approval path. The date is passed through
        // DateHelper.convertToJSDate.
        if (deliverAt != null)
            map.put("deliver_at", Long.toString(DateHelper.convertToJSDate(deliverAt)));

        return (map);
    }

 }
