/*
 * Saves a message draft through a form POST built from the fields set on the request. Optional
 * values are sent only when present: channel and id when nonzero, the message when non-empty, and
 * attachment fields only when the attachment reports itself valid. The listener receives the
 * parsed reply through the base class.
 */
package com.renmelia.cotweet.api.requests;

import com.renmelia.cotweet.api.Attachment;
import com.renmelia.cotweet.api.Context;
import com.renmelia.cotweet.api.EngineListener;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

public class SaveDraftRequest extends Request {

	private long msgId;

	public long getMsgId() {
		return msgId;
	}

	public void setMsgId(long msgId) {
		this.msgId = msgId;
	}

	private String message;

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	private long channel;

	public long getChannel() {
		return channel;
	}

	public void setChannel(long channel) {
		this.channel = channel;
	}

	private Attachment attachment;

	public Attachment getAttachment() {
		return attachment;
	}

	public void setAttachment(Attachment attachment) {
		this.attachment = attachment;
	}

	/**
	 * Sent as the draft's "update[twitter][message_type]" value, which gives "1".
	 */
	public static final int MESSAGE_TYPE_UPDATE = 1;

	public SaveDraftRequest(EngineListener listener, Context context) {
		super(listener, context);
	}

	public String getPath() {
		// This path keeps its leading "/", which run() leaves as it is because it only adds a
		// slash when one is missing.
		return "/api/2/message/draft/create";
	}

	protected Map<String, String> getPostParameters() {
		Map<String, String> parameters = new HashMap<String, String>();
		try {
			parameters.put("context", Context.getCurrentContext()
					.getUserContext().getJSONObject("context").toString());
		} catch (JSONException ex) {
			ex.printStackTrace();
		}
		// A channel of 0, the default, leaves out "channels[]".
		if (getChannel() != 0) {
			parameters.put("channels[]", Long.toString(getChannel()));
		}
		parameters.put("update[twitter][message_type]",
				Long.toString(MESSAGE_TYPE_UPDATE));
		parameters.put("update[twitter][contributor_enabled]", "true");
		parameters.put("filter_id", "1");
		// A msgId of 0, the default, leaves out "id".
		if (getMsgId() != 0) {
			parameters.put("id", Long.toString(getMsgId()));
		}
		if (getMessage() != null && getMessage().length() > 0) {
			parameters.put("update[twitter][message]", getMessage());
		}
		// All five attachment fields are sent together only when isValid() passes; otherwise none
		// of them are sent.
		if (getAttachment() != null && getAttachment().isValid()) {
			parameters.put("update[twitter][attachment][id]",
					Long.toString(getAttachment().getId()));
			parameters.put("update[twitter][attachment][workgroup_id]",
					Long.toString(getAttachment().getWorkgroupId()));
			parameters.put(
					"update[twitter][attachment][organization_member_id]",
					Long.toString(getAttachment().getOrganizationMembershipID()));
			parameters.put("update[twitter][attachment][thumbnail]",
					getAttachment().getThumbnail());
			parameters.put("update[twitter][attachment][url]", getAttachment()
					.getUrl());
		}
		return parameters;
	}
}
