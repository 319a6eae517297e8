/*
 * Drives the compose screen where a user writes a message for a chosen channel, optionally with an
 * image attachment, a location and a scheduled time, and hands it to the Engine to publish, submit
 * for approval, approve, comment on a Facebook post or save as a draft. onCreate wires the
 * buttons, reads the intent extras (composeType, medium, draft, message, attachment, msgId,
 * channelId, approverId) and picks the starting channel and approver. setChannel and setApprover
 * then keep the publish, schedule and save controls in step with that choice. A TextWatcher
 * recomputes the remaining count and the publish state on every text change, which is why several
 * places re-set the editor to its own text. Picker activities report back through
 * onActivityResult, the date and time dialogs fill scheduledOn, and Engine answers arrive in
 * onResponseReceived, which either finishes with RESULT_OK or stores an uploaded attachment.
 */
package com.renmelia.cotweet;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.renmelia.cotweet.api.Approver;
import com.renmelia.cotweet.api.Attachment;
import com.renmelia.cotweet.api.Channel;
import com.renmelia.cotweet.api.Context;
import com.renmelia.cotweet.api.Engine;
import com.renmelia.cotweet.api.EngineListener;
import com.renmelia.cotweet.api.Geo;
import com.renmelia.cotweet.api.Message;
import com.renmelia.cotweet.api.Workgroup;
import com.renmelia.cotweet.api.requests.FacebookCommentRequest;
import com.renmelia.cotweet.api.requests.SaveDraftRequest;
import com.renmelia.cotweet.api.requests.SendMessageRequest;
import com.renmelia.cotweet.api.requests.UploadMediaRequest;
import com.renmelia.cotweet.api.util.BitlyHelper;
import com.renmelia.cotweet.api.util.ErrorHelper;
import com.renmelia.cotweet.api.util.StringHelper;
import com.flurry.android.FlurryAgent;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class allows the user to compose a new message.
 */
public class Compose extends Activity implements EngineListener {
	private static final String TAG = "CoTweet";
    /**
     * Characters reserved for an attached image in the count. With an attachment, 120 typed
     * characters count as 144, which leaves -4 and disables publish.
     */
    private static final int ATTACHMENT_URL_LENGTH = 24;
	/**
	 * Request codes passed to startActivityForResult and matched again in onActivityResult.
	 */
	private static final int CHOOSE_CHANNEL_REQUEST = 1011;
	protected static final int CHOOSE_APPROVER_REQUEST = 1012;
	/**
	 * Sharing 0 with DATE_DIALOG_ID causes no clash, because request codes and showDialog ids are
	 * separate numbering spaces.
	 */
	private static final int PICK_MEDIA_REQUEST = 0;
	/**
	 * Dialog ids for showDialog: onCreateDialog builds the date picker for 0 and the time picker
	 * for 1.
	 */
	private static final int DATE_DIALOG_ID = 0;
	private static final int TIME_DIALOG_ID = 1;
	
	/**
	 * Null until setApprover first runs in onCreate. After that, setApprover replaces a null value
	 * with the workgroup's none approver.
	 */
	private Approver approver;
	/**
	 * Filled from a draft or approval message in the intent, or from an upload response. While it
	 * is set, the length count adds ATTACHMENT_URL_LENGTH, and Twitter posts get a placeholder
	 * token appended.
	 */
	private Attachment attachment = null;
	private TextView currentApprover;
	private RelativeLayout approverChooser;
	private Channel channel;
	/**
	 * Null means no location is sent. located sets it and unlocate clears it.
	 */
	private Geo geo = null;
	
	/**
	 * Get the channel for this composition
	 * @return The channel
	 */
	private Channel getChannel() {
		return this.channel;
		
	}
	
	/**
	 * Set the channel
	 * @param value The channel
	 */
	private void setChannel(Channel value) {
		// publishAs and editor must already be found, so onCreate calls this only after both are
		// assigned.
		this.channel = value;
		if (this.channel == null) {
			this.publishAs.setText("");
		} else {
			this.publishAs.setText("@" + channel.getUsername());
			// We call set text to fire the listeners and enable/disable the publish button
			this.editor.setText(editor.getText());
		}
	}
	
	/**
	 * Get the approver
	 */
	private Approver getApprover() {
		return this.approver;
	}
	
	/**
	 * Set the approver
	 * @param value The approver
	 */
	private void setApprover(Approver value) {
		// A negative agent ID means no approver and direct publishing. An ID of 0 or more routes
		// the message for approval, so the button reads approval instead of publish. The method
		// needs workgroup, currentApprover, publishButton, scheduleButton and saveButton assigned,
		// and in onCreate every call comes after currentApprover is found.
		this.approver = value;

		if (this.approver == null) {
			// A null value falls back to the workgroup's none approver, so later callers such as
			// the publish click read a non-null approver whenever getNoneApprover returns one.
			this.approver = this.workgroup.getNoneApprover();
			this.currentApprover.setText(this.approver.getApproverFullName());
			this.publishButton.setText(R.string.publish);
		} else if (this.approver.getNumericAgentID() >= 0) {
			this.currentApprover.setText(this.approver.getApproverFullName());
			this.publishButton.setText(R.string.approval);
		} else {
			this.currentApprover.setText(this.approver.getApproverFullName());
			this.publishButton.setText(R.string.publish);
		}
		
		// Activate schedule button for leaders and contributors if send to "None"
		if (Context.getCurrentContext().getUserRequiresApproval()) {
			// always hide schedule for contributor users that need approval
			this.scheduleButton.setVisibility(View.GONE);
		} else if (!Context.getCurrentContext().getUserRequiresApproval() && (this.approver == null || this.approver.getNumericAgentID() == -1)) {
			this.scheduleButton.setVisibility(View.VISIBLE);
		} else if (!Context.getCurrentContext().getUserRequiresApproval() && this.approver != null && this.approver.getNumericAgentID() > -1) {
			// hide schedule for leaders and contributors if sending to user or workgroup
			this.scheduleButton.setVisibility(View.GONE);
		}
		
		// deactivate save draft for leaders and contributors if send to user or workgroup
		if (this.approver != null && this.approver.getNumericAgentID() > -1) {
			this.saveButton.setVisibility(View.GONE);
		} else{
			this.saveButton.setVisibility(View.VISIBLE);
		}
	}

	// Maximum message length
	private static final int MAX_LENGTH_MSG = 140;
	
	/**
	 * Fetched lazily by locate and released in onDestroy.
	 */
	private LocationManager lm;
	
	private LocationListener locationListener;
	
	private Engine engine;
	
	private Message message;
	
	private Button geoButton;
	private Button mediaButton;
	private Button scheduleButton;
	private Button shrinkButton;
	private Button saveButton;
	
	private Workgroup workgroup;
	
	private ProgressDialog progressDialog;
    
	private EditText editor;
	private TextView inReplyToText;
	private TextView messageLength;
	private TextView publishAs;
	private Button publishButton;
	private TextView viewTitle;
    
    /**
     * Null means send immediately. The date dialog sets the day, the time dialog adds the hour and
     * minute, and cancelling the time clears it again.
     */
    private Date scheduledOn;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.compose);
        
        // FBPOST_COMMENT makes this a reply to a Facebook post: the header reads reply, the
        // channel cannot be changed, and publish creates a comment.
        final String composeType;
        composeType = getIntent().getStringExtra("composeType");
        
        // Non-null draft text marks an existing draft. Its text and attachment are loaded below,
        // and publish sends it as that draft when the approver ID is negative.
        final String draftMessage = getIntent().getStringExtra("draft");

        // The activity passes itself to the engine, and onResponseReceived handles the answers to
        // send, draft, comment and upload requests.
        this.engine = new Engine(this);
        
        
        this.inReplyToText = (TextView) this.findViewById(R.id.in_reply_to_text);

        this.viewTitle = (TextView) findViewById(R.id.compose_message_header);
        
        // Cancel button
        final Button cancelButton = (Button) findViewById(R.id.compose_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
        	@Override
            public void onClick(View v) {
        		// Cancel ends the screen without contacting the engine, so unsaved text is
        		// dropped.
        		Compose.this.setResult(Activity.RESULT_CANCELED);
        		Compose.this.finish();
            }
        });
        
        this.publishButton = (Button) findViewById(R.id.compose_publish);
        
        this.publishButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // An empty editor does nothing. Otherwise a progress dialog opens first and stays
                // until onResponseReceived cancels it.
                if (Compose.this.editor.length() > 0) {
                	Resources res = getResources();

                	String medium;
                	boolean isApprovalMessage = false;
                	medium = getIntent().getStringExtra("medium");
                	if (medium != null && medium.equalsIgnoreCase("approval_message")) {
                		isApprovalMessage = true;
                	}
                	
                	// The dialog wording follows the route. An approver ID of 0 or more means
                	// submitting for approval, an approval message with ID -1 means approving, and
                	// anything else means publishing.
                	if (getApprover().getNumericAgentID() >= 0) {
                		Compose.this.progressDialog = ProgressDialog
                				.show(Compose.this, res.getString(R.string.approval_submitting), res
                                        .getString(R.string.approval_submitting_message));
                	} else if (isApprovalMessage && getApprover().getNumericAgentID() == -1){
                		Compose.this.progressDialog = ProgressDialog
                				.show(Compose.this, res.getString(R.string.approval_approving), res
                                        .getString(R.string.approval_approving_message));
                	} else {
                		Compose.this.progressDialog = ProgressDialog
                				.show(Compose.this, res.getString(R.string.publishing), res
                                        .getString(R.string.publishing_message));
                	}
                	
                    
                	
                	// The TextWatcher leaves publish clickable only while a channel is set, and
                	// this line relies on that.
                	boolean twitterMessage = Compose.this.channel.getMedium().equalsIgnoreCase("twitter");
                	
                	StringBuffer postText = new StringBuffer();
        			postText.append(editor.getText().toString());
	        		
	                	// On Twitter, an attachment adds a space and a placeholder token to the
	                	// sent text. Other media get the text alone, with the attachment passed
	                	// separately.
	                	if (twitterMessage && attachment != null){
	                		postText.append(" ");
	                		postText.append("cotweet_image_placeholder");
	                	}
                		String draftMessage = getIntent().getStringExtra("draft");
                		// msgId reads 0 when the intent carries none.
                		long msgId = getIntent().getLongExtra("msgId", 0);
                		// Routes are checked in order: editing an approval message, then a
                		// Facebook comment, then sending an existing draft with a negative
                		// approver ID, and otherwise a new update.
                		if (isApprovalMessage){
                    		// A user who needs no approval and chose no approver approves the
                    		// message with the edited text. Any other case updates the approval
                    		// with the chosen approver's ID.
                    		if (!Context.getCurrentContext().getUserRequiresApproval() && getApprover().getNumericAgentID() <= -1){
                    			Compose.this.engine.approveApproval(
		                        		msgId, 
		                                postText.toString(),
		                                Compose.this.channel.getId(),
		                                attachment,
		                                geo,
		                                scheduledOn);
                    		} else {
                    			Compose.this.engine.updateApproval(
		                        		msgId,
		                        		getApprover().getNumericAgentID(),
		                                postText.toString(),
		                                Compose.this.channel.getId(),
		                                attachment,
		                                geo,
		                                scheduledOn);
                    		}
                    	} else if("FBPOST_COMMENT".equalsIgnoreCase(composeType)){
                    		// The post's ID on Facebook comes from the mediumId extra and goes
                    		// along with the channel, the text and the approver ID.
                    		String idOnFacebook = getIntent().getStringExtra("mediumId");
                    		Compose.this.engine.createFacebookComment(
									Compose.this.channel.getId(), 
									postText.toString(),
									idOnFacebook,
									msgId , 
									scheduledOn,
									getApprover().getNumericAgentID());
                    	} else if (draftMessage != null && getApprover().getNumericAgentID() < 0) {
                    		Compose.this.engine.sendDraft(
	                    			msgId, 
	                    			postText.toString(), 
	                    			geo,
	                    			attachment, 
	                    			Compose.this.channel.getId(),
	                    			scheduledOn,
	                    			false);
                    	} else {
                    		Compose.this.engine.createUpdate(
    	                			postText.toString(), 
    	                			geo, 
    	                			attachment, 
    	                			Compose.this.channel.getId(),
    	                			scheduledOn,
    	                			false,
    	                			getApprover().getNumericAgentID());
                    	}
				}
            }
        });
		
		// A Facebook comment reply fixes the channel: the header reads reply, the selection arrow
		// is hidden, and the chooser click below does nothing.
		if("FBPOST_COMMENT".equalsIgnoreCase(composeType)){
			Resources res = getResources();
			ImageView arrow = (ImageView) findViewById(R.id.channel_select_arrow);
			TextView header = (TextView) findViewById(R.id.compose_message_header);
			header.setText(res.getString(R.string.reply));
			arrow.setVisibility(View.GONE);
		}
        
        // Change the channel
        RelativeLayout channelChooser = (RelativeLayout) findViewById(R.id.compose_channel_chooser);
        channelChooser.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
        		if(!"FBPOST_COMMENT".equalsIgnoreCase(composeType)){
	        		Intent intent = new Intent(Compose.this, ChannelChooser.class);
	                startActivityForResult(intent, CHOOSE_CHANNEL_REQUEST);
        		}
			}
		});
		
        // Change the approver
        this.approverChooser = (RelativeLayout) findViewById(R.id.compose_approver_chooser);
		// The chosen approver comes back through onActivityResult under CHOOSE_APPROVER_REQUEST.
		this.approverChooser.setOnClickListener(new View.OnClickListener() {
    		public void onClick(View v) {
        		Intent intent = new Intent(Compose.this, ApproverChooser.class);
                startActivityForResult(intent, CHOOSE_APPROVER_REQUEST);
			}
		});
        
		this.messageLength = (TextView) findViewById(R.id.compose_message_length);
		// Shows the full 140 until the first text change updates it.
		this.messageLength.setText(Integer.toString(MAX_LENGTH_MSG));
        this.editor = (EditText) findViewById(R.id.compose_editor);
        this.editor.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				// The remaining count is 140 minus the text length, with 24 more subtracted for an
				// attachment, so 100 characters plus an image leave 16. Publish is enabled only
				// for 1 to 140 counted characters with a channel set, and the counter turns red
				// below zero.
				int len = s.length();
				if (Compose.this.attachment != null){
					len+=ATTACHMENT_URL_LENGTH;
				}
				if (len > 0 && len <= MAX_LENGTH_MSG && Compose.this.channel != null) {
					Compose.this.publishButton.setBackgroundResource(R.drawable.bar_button_orange);
					Compose.this.publishButton.setClickable(true);
				} else {
					Compose.this.publishButton.setBackgroundResource(R.drawable.bar_button_orange_disabled);
					Compose.this.publishButton.setClickable(false);
				}
				Compose.this.messageLength.setTextColor(len > MAX_LENGTH_MSG ? Color.RED : Color.BLACK);
				Compose.this.messageLength.setText(Integer.toString(MAX_LENGTH_MSG  - len));
         	}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				// Nothing to do
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Nothing to do
			}
        });
        
        // Must be found before setChannel runs on the next lines, because setChannel writes the
        // channel label into it.
        this.publishAs = (TextView) findViewById(R.id.compose_channel);
        
        this.workgroup= Context.getCurrentContext().getCurrentWorkgroup();
		// The context's current channel wins, and the fallback below runs only when it is null.
		setChannel(Context.getCurrentContext().getCurrentChannel());

		// Fall back to the channel passed in the intent
		if(getChannel() == null && this.workgroup != null){
			List<Channel> channels = this.workgroup.getChannels();
            if (channels != null && channels.size() > 0) {
                    String medium;
					medium = getIntent().getStringExtra("medium");
                    long channelId = getIntent().getLongExtra("channelId", 0);
                    Log.d("ComposeActivity", "Channel ID: " + channelId);
                    for(Channel item : channels){
                            Log.d("ComposeActivity", "Item ID: " + item.getId());
                            if(channelId > 0 && channelId == item.getId()){
                                    setChannel(item);
                                    break;
                            }
                    }
                    
            }        
		}

		// Toggle geo
		this.geoButton = (Button) findViewById(R.id.compose_tool_geo);
		this.geoButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (Compose.this.geo == null) {
					Log.d("Geo", "Getting location");
					locate();
				} else {
					unlocate();
				}
			}
		});
		
		// Location is offered at start only for Twitter channels. After a channel is chosen,
		// onActivityResult hides it only for Facebook.
		if (this.channel != null && "TWITTER".equalsIgnoreCase(this.channel.getMedium())) {
			this.geoButton.setVisibility(View.VISIBLE);
		} else {
			this.geoButton.setVisibility(View.GONE);
		}
		
		// Takes a single fix: after the first callback, the listener stops updates and closes the
		// finding-location dialog that locate opened.
		this.locationListener = new LocationListener() {

			@Override
			public void onLocationChanged(Location location) {
				if (location != null) {
					Log.d("LOCATION CHANGED", "Location changed");
					located(location);
				}

				Compose.this.lm.removeUpdates(this);
				Compose.this.progressDialog.cancel();
			}

			@Override
			public void onProviderDisabled(String provider) {
			}
			
			@Override
			public void onProviderEnabled(String provider) {
			}			

			@Override
			public void onStatusChanged(String provider, int status, Bundle extras) {
			}
		};
		
		
		// Add media
		this.mediaButton = (Button) findViewById(R.id.compose_tool_media);
		this.mediaButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The button keeps its active look while the picker and the upload run. The picked
				// image returns to onActivityResult under PICK_MEDIA_REQUEST.
				Compose.this.mediaButton.setBackgroundResource(R.drawable.tool_media_active);
				
				Intent pictureActionIntent = new Intent(Intent.ACTION_GET_CONTENT);
				pictureActionIntent.setType("image/*");
				startActivityForResult(Intent.createChooser(pictureActionIntent, "Select Picture"), PICK_MEDIA_REQUEST);
			}
		});
		
		// Schedule pull up date and time pickers
		this.scheduleButton = (Button) findViewById(R.id.compose_tool_schedule);
		this.scheduleButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Each press restarts scheduling from nothing. If the date picker is then
				// dismissed without a choice, dismissListener resets the button and the publish
				// label.
				Compose.this.scheduledOn = null;
				Compose.this.scheduleButton.setBackgroundResource(R.drawable.tool_schedule_active);
				showDialog(DATE_DIALOG_ID);
			}
		});
		
		// Shorten message url 
		this.shrinkButton = (Button) findViewById(R.id.compose_tool_shrink);
		this.shrinkButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Compose.this.shrinkButton.setBackgroundResource(R.drawable.tool_shrink_active);
				
				// Shortening is best effort: on any exception the original text is written back,
				// which still fires the TextWatcher.
				BitlyHelper bitlyHelper = new BitlyHelper();
				
				String text = editor.getText().toString();
				try {
					text = bitlyHelper.shortenUrlsInText(text);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				editor.setText(text);
				Compose.this.shrinkButton.setBackgroundResource(R.drawable.tool_shrink_default);
			}
		});
		
		// Save draft button
		this.saveButton = (Button) findViewById(R.id.compose_tool_save);
		this.saveButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Resources res = getResources();
				// Saving runs whatever the text length, and a missing channel is sent as ID 0.
				Compose.this.progressDialog = ProgressDialog
						.show(Compose.this, res.getString(R.string.save_draft), res
				                .getString(R.string.save_draft_message));
				Compose.this.saveButton.setBackgroundResource(R.drawable.tool_draft_active);

				try {
					String medium;
					medium = getIntent().getStringExtra("medium");
					
					// An approval message is saved under ID 0 rather than its msgId. Other drafts
					// reuse the intent's msgId, which is 0 when absent.
					if (medium != null && medium.equalsIgnoreCase("approval_message")){
						Compose.this.engine.saveDraft(0, 
			                	Compose.this.editor.getText().toString(),
			                	(Compose.this.channel != null ? Compose.this.channel.getId() : 0),
			                	Compose.this.attachment);
					} else {
		                Compose.this.engine.saveDraft(getIntent().getLongExtra("msgId", 0),
		                		Compose.this.editor.getText().toString(),
		                		(Compose.this.channel != null ? Compose.this.channel.getId() : 0),
		                		Compose.this.attachment);
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				
				// The draft look resets as soon as the request is made. The progress dialog is
				// closed in onResponseReceived.
				Compose.this.saveButton.setBackgroundResource(R.drawable.tool_draft_default);
			}
		});
		
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		// With this preference on, locating starts as soon as the screen opens.
		boolean useGeo = preferences.getBoolean("cotweetAutoEnableGeo", false);
		if (useGeo) {
			locate();
		}
		
		// Runs before the draft is loaded, so draft text replaces the message text, while the
		// in-reply-to line set from the message's recipients stays.
		setMessage(getIntent().getStringExtra("message"));
		
		if(draftMessage != null){
    		editor.setText(draftMessage);
    		// The attachment extra is a JSON object. Any missing field throws JSONException, and
    		// the draft then opens without an attachment.
    		String attach = getIntent().getStringExtra("attachment");
    		if(attach != null){
				try {
					JSONObject attachmentJson = new JSONObject(attach);
					long id = attachmentJson.getLong("id");
					long workgroupId = attachmentJson.getLong("workgroup_id");
					long organizationMembershipId = attachmentJson.getLong("organization_member_id");
					String url = attachmentJson.getString("url");
					String thumbnail = attachmentJson.getString("thumbnail");
	
					Compose.this.attachment = new Attachment(id, workgroupId, organizationMembershipId, url, thumbnail);
					
					// We call set text to fire the listeners
					editor.setText(editor.getText());
					mediaButton.setBackgroundResource(R.drawable.tool_media_active);
				} catch (JSONException e) {
					e.printStackTrace();
				}
    		}
    	}
		
		/**
		 * Switch out approval stuff if users that can send approval and 
		 * is creating a new message
		 */
		this.currentApprover = (TextView) findViewById(R.id.compose_approver);
		// Without an approval workflow, the none approver is set and the chooser is hidden.
		if (!Context.getCurrentContext().getOrgHasApprovalWorkflow()) {
			setApprover(workgroup.getNoneApprover());
			this.approverChooser.setVisibility(View.GONE);
		} else {
			String medium;
			medium = getIntent().getStringExtra("medium");
			// When editing an approval message, the title changes and its attachment is loaded the
			// same way as a draft's.
			if (this.message != null && medium != null && medium.equalsIgnoreCase("approval_message")) {
				this.viewTitle.setText(R.string.compose_approval_title);
				
				String attach = getIntent().getStringExtra("attachment");
				if(attach != null){
					try {
						JSONObject attachmentJson = new JSONObject(attach);
						long id = attachmentJson.getLong("id");
						long workgroupId = attachmentJson.getLong("workgroup_id");
						long organizationMembershipId = attachmentJson.getLong("organization_member_id");
						String url = attachmentJson.getString("url");
						String thumbnail = attachmentJson.getString("thumbnail");
		
						Compose.this.attachment = new Attachment(id, workgroupId, organizationMembershipId, url, thumbnail);
						
						// We call set text to fire the listeners
						editor.setText(editor.getText());
						mediaButton.setBackgroundResource(R.drawable.tool_media_active);
					} catch (JSONException e) {
						e.printStackTrace();
					}
	    		}
				
				
				/**
				 * Set the current approver from the message. If it is not
				 * among the workgroup approvers, select the workgroup approver
				 * for users that require approval, otherwise none.
				 */
				String messageCurrentApproverID = getIntent().getStringExtra("approverId");
				if (messageCurrentApproverID != null && !messageCurrentApproverID.equalsIgnoreCase("")) {
					// loop workgroup approver list
					List<Approver> workgroupApprovers = this.workgroup.getApprovers();
					if (workgroupApprovers != null) {
						for(Approver item : workgroupApprovers) {
							// Agent IDs are compared case-insensitively, and the first match wins.
							if (item.getAgentID().equalsIgnoreCase(messageCurrentApproverID)) {
								setApprover(item);
								break;
							}
						}
					}
					
					// Still null only when no workgroup approver matched, because setApprover has
					// not yet run on this path.
					if (getApprover() == null) {
						if (Context.getCurrentContext().getUserRequiresApproval()) {
							setApprover(this.workgroup.getWorkgroupApprover());
						} else {
							setApprover(this.workgroup.getNoneApprover());
						}
					}
					
				} else {
					// An approval message without an approverId goes to the workgroup approver,
					// whatever the user's role.
					setApprover(this.workgroup.getWorkgroupApprover());
				}
						
			} else {
				// For a new message, users who need approval default to the workgroup approver and
				// everyone else to none.
				if (Context.getCurrentContext().getUserRequiresApproval()) {
					setApprover(this.workgroup.getWorkgroupApprover());
				} else {
					setApprover(this.workgroup.getNoneApprover());
				}
			}
			
			// hide approver unless the user requires approval or is a leader or contributor
			if (!Context.getCurrentContext().getUserRequiresApproval() && !Context.getCurrentContext().getUserIsLeader() && !Context.getCurrentContext().getUserIsContributor()) {
				this.approverChooser.setVisibility(View.GONE);
			} else {
				this.approverChooser.setVisibility(View.VISIBLE);
			}
		}
    }

    /**
     * Prefers a recent fix. The best enabled provider for coarse accuracy is asked for its last
     * location, which is used if it is at most five minutes (300,000 ms) old. Otherwise a progress
     * dialog opens and updates are requested until locationListener receives one. With no location
     * service or no enabled provider, geo stays null.
     */
    private void locate() {
            Resources res = getResources();
            geoButton.setBackgroundResource(R.drawable.tool_geo_active);
            
            if (lm == null) {
                lm = (LocationManager) getSystemService(android.content.Context.LOCATION_SERVICE);
            }
            
            if (lm != null) {
                    // find the best available location provider
                    Criteria criteria = new Criteria();
                    criteria.setAccuracy(Criteria.ACCURACY_COARSE);
                    String provider = lm.getBestProvider(criteria, true);
                    if (provider != null) {
                            // get the last known location        
                            Location loc = lm.getLastKnownLocation(provider);
                            Date now = new Date();
                            long fiveMinutesAgo = now.getTime() - (1000 * 60 * 5);

                            if (loc != null && loc.getTime() >= fiveMinutesAgo) {
                                    // get location from last known
                                    located(loc);

                            } else {
                                    // request a location update
                                    progressDialog = ProgressDialog.show(this, res
                                                    .getString(R.string.finding_location), res
                                                    .getString(R.string.finding_location_message));
                                    // A minimum time and distance of 0 ask for the first update as
                                    // soon as the provider has one, and the listener removes
                                    // itself after that.
                                    lm.requestLocationUpdates(provider, 0, 0, locationListener);
                            }
                    }
            }
    }

	/**
	 * Stores the fix as a Geo of latitude and longitude and marks the button selected. Any open
	 * progress dialog is closed, whichever path opened it.
	 */
	private void located(Location location) {
		if (location != null) {
			this.geo = new Geo(location.getLatitude(), location.getLongitude());
			geoButton.setBackgroundResource(R.drawable.tool_geo_selected);
		}
		if (progressDialog != null) {
			progressDialog.cancel();
		}
		if (location == null) {
			this.geo = null;
			geoButton.setBackgroundResource(R.drawable.tool_geo_default);
			AlertDialog.Builder builder = new AlertDialog.Builder(Compose.this);
			builder.setTitle(R.string.location_not_found);
			builder.setMessage(R.string.location_not_found_message);
			builder.setCancelable(true);
			builder.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {
						dialog.cancel();
					}
				});
			builder.show();
		}
	}

	/**
	 * Dropping the location needs no service call, since a null geo means none is sent with the
	 * message.
	 */
	private void unlocate() {
		this.geo = null;
		geoButton.setBackgroundResource(R.drawable.tool_geo_default);
	}
	
	/**
	 * Wraps the raw string in a Message and shows it through the overload below.
	 */
	public void setMessage(String messageString) {
		this.setMessage(new Message(messageString));		
	}
	
	/**
	 * Puts the cursor after the text and shows the recipients, joined by spaces, above the editor.
	 * That line is hidden when there are no recipients.
	 */
	public void setMessage(Message value) {
		this.message = value;
		
		this.editor.setText(this.message.getMessage());
		int len = this.editor.getText().toString().length();
		this.editor.setSelection(len);
		
		//Add the in reply to text
		if (this.message.getRecipients().size() > 0) {
			inReplyToText.setVisibility(TextView.VISIBLE);
			inReplyToText.setText(StringHelper.join(this.message.getRecipients().toArray(), " "));
		} else {
			inReplyToText.setVisibility(TextView.GONE);
		}
	}
	
	/**
	 * Send, draft and comment responses end the activity with RESULT_OK, unless they carry an
	 * error, which is shown while the message stays for another try. The first delta, if any, is
	 * returned as a JSON string in the "message" extra of the same intent that started it.
	 */
	@Override
	public void onResponseReceived(JSONObject response) {
		// Dispatches on the request class the response carries under $CLASS. Responses of any
		// other class are ignored.
		try {
			if (response.get("$CLASS").equals(SendMessageRequest.class) ||
					response.get("$CLASS").equals(SaveDraftRequest.class) ||
					response.get("$CLASS").equals(FacebookCommentRequest.class)) {
				this.progressDialog.cancel();
				if (ErrorHelper.hasError(this, response, true)) {
					return;
				}
				
				Intent intent = getIntent();
				if (response.has("deltas")) {
					JSONArray deltas = response.getJSONArray("deltas");
					if (deltas.length() > 0) {
						intent.putExtra("message", deltas.getJSONObject(0).toString());
					}
				}
				this.setResult(Activity.RESULT_OK, intent);
				this.finish();
			} else if (response.get("$CLASS").equals(UploadMediaRequest.class)) {
				Log.d(TAG, "Upload response is " + response);
				// Closed first, so an answer that lacks a field cannot leave it blocking the screen.
				progressDialog.cancel();
				// data is itself a JSON string that is parsed a second time. The new attachment
				// replaces any earlier one.
				JSONObject media = new JSONObject(response.getString("data"));
				long id = media.getLong("id");
				long workgroupId = media.getLong("workgroup_id");
				long organizationMembershipId = media.getLong("organization_membership_id");
				String url = media.getString("url");
				String thumbnail = media.getString("thumbnail");
				
				this.attachment = new Attachment(id, workgroupId, organizationMembershipId, url, thumbnail);
				
				// We call set text to fire the listeners
				editor.setText(editor.getText());
			}
			
		} catch (JSONException error) {
			// A malformed response is only logged.
			error.printStackTrace();
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
		switch (id) {
		case DATE_DIALOG_ID:
			dialog = new DatePickerDialog(this, dateSetListener, year, month, day);
			// The date dialog has no cancel listener. Backing out leaves scheduledOn null from the
			// schedule click, and dismissListener then resets the look.
			dialog.setOnDismissListener(dismissListener);
			break;
		case TIME_DIALOG_ID:
			// false gives a 12-hour picker, but the listener still receives the hour as 0 to 23.
			dialog = new TimePickerDialog(this, timeSetListener, hour, minute, false);
			dialog.setOnCancelListener(cancelListener);
			dialog.setOnDismissListener(dismissListener);
			break;	
		}
		return dialog;
	}
	
	private DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
		@Override
	    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			// monthOfYear is zero-based, so March arrives as 2 and is written as 3. The parsed
			// Date is midnight of that day in the default time zone, and the time dialog then
			// completes it.
			String date_selected = String.valueOf(year) + "/" + String.valueOf(monthOfYear + 1) + "/" + String.valueOf(dayOfMonth);
            try {
            	SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd");
				scheduledOn = formatter.parse(date_selected);
				showDialog(TIME_DIALOG_ID);
			} catch (ParseException e) {
				Log.d(TAG, "Invalid date format");
			}
            // Marked selected even when parsing failed, although in that case no time dialog
            // follows.
            scheduleButton.setBackgroundResource(R.drawable.tool_schedule_selected);
        }
    };
    
    private TimePickerDialog.OnTimeSetListener timeSetListener = new TimePickerDialog.OnTimeSetListener() {
		@Override
		public void onTimeSet(TimePicker view, int hour, int minute) {
			// Rebuilds the day from scheduledOn and appends the hour and minute, padded by
			// StringHelper.pad and joined with a colon, so the string fits the yyyy-MM-dd HH:mm
			// pattern parsed below.
			SimpleDateFormat dayFormat = new SimpleDateFormat("yyyy-MM-dd");
			String date_selected = dayFormat.format(scheduledOn);
			date_selected += " " + StringHelper.pad(hour, 2, '0', 1) 
			+ ":" + StringHelper.pad(minute, 2, '0', 1);
			try {
				SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
				scheduledOn = dateTimeFormat.parse(date_selected);
			} catch (ParseException e) {
				Log.d(TAG, "Invalid date format");
			}
			// Once a time is set, the publish label switches to schedule, and dismissListener
			// keeps it because scheduledOn is then non-null.
			scheduleButton.setBackgroundResource(R.drawable.tool_schedule_selected);
			((Button)findViewById(R.id.compose_publish)).setText(R.string.schedule);
		}
	};
	
	private DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
		@Override
		public void onCancel(DialogInterface dialog) {
			// A date with its time cancelled schedules nothing.
			scheduledOn = null;
		}
	};
	
	private DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {
		@Override
		public void onDismiss(DialogInterface dialog) {
			// Only resets when no date was chosen, or its time was cancelled. A set date and time
			// keep the schedule tool selected and the schedule label.
			if (scheduledOn == null) {
				scheduleButton.setBackgroundResource(R.drawable.tool_schedule_default);
				((Button)findViewById(R.id.compose_publish)).setText(R.string.publish);
			}
		}
	};
	
	/**
	 * Get real path from content uri.
	 * @param contentUri The content uri
	 * @return The real path
	 */
	public String getRealPathFromURI(Uri contentUri) {
		// Reads the DATA column from the first row the query returns for the Uri. managedQuery
		// ties the cursor to this activity's lifecycle.
		String[] proj = { MediaStore.Images.Media.DATA };
        Cursor cursor = managedQuery(contentUri, proj, null, null, null);
        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        cursor.moveToFirst();
        return cursor.getString(column_index);
	}
	
	@Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled or failed picker result changes nothing.
		if (resultCode != RESULT_OK) {
	        return;
	    }
		switch (requestCode) {
		
		case CHOOSE_CHANNEL_REQUEST: {
				Log.d(TAG, "Channel data: " + data.getStringExtra("channel"));
				// The chooser returns the channel as a string extra for the Channel constructor.
				// Setting it refreshes the label and the publish state.
				this.setChannel(new Channel(data.getStringExtra("channel")));
				if("FACEBOOK".equalsIgnoreCase(this.channel.getMedium())){
					this.geoButton.setVisibility(View.GONE);
				}else{
					this.geoButton.setVisibility(View.VISIBLE);
				}
			} break;
			
		case CHOOSE_APPROVER_REQUEST: {
				Log.d(TAG, "Approver data: " + data.getStringExtra("approver"));
				// The approver comes back as a string extra, and setApprover then updates the
				// label, the publish wording and the schedule and save tools.
				this.setApprover(new Approver(data.getStringExtra("approver")));
			} break;
			
		case PICK_MEDIA_REQUEST: {
			Resources res = getResources();
			progressDialog = ProgressDialog
					.show(this, res.getString(R.string.uploading_media), res
			                .getString(R.string.uploading_media_message));
			
			// The picked image is read through the provider that its Uri names, the media store's
			// or another app's, and re-encoded as JPEG at quality 60 before upload. The dialog
			// opened here is closed when the upload response arrives, or at once when the image
			// cannot be read.
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			Bitmap bitmap = null;
			try {
				InputStream picked = getContentResolver().openInputStream(data.getData());
				// decodeStream returns null for data it cannot decode, which ends the same way as
				// an IOException below.
				bitmap = BitmapFactory.decodeStream(picked);
				picked.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (bitmap == null) {
				progressDialog.cancel();
				break;
			}
			bitmap.compress(Bitmap.CompressFormat.JPEG, 60, bytes);
			// The answer reaches onResponseReceived as an UploadMediaRequest response, which sets
			// the attachment and refreshes the count.
			this.engine.uploadMedia(bytes.toByteArray(), "image/jpeg");
			} break;
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Analytics sessions follow visibility: one starts here and ends in onStop.
		FlurryAgent.onStartSession(this, "FLURRY_API_KEY");
	}
	
	@Override
	public void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// A location fix still awaited is not wanted once the screen is gone.
		if (lm != null) {
			lm.removeUpdates(locationListener);
		}
	}
}
