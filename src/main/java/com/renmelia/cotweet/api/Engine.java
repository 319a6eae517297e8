/*
 * Acts as the single entry point to the remote API. Most public methods build one new request
 * object from the requests package, giving it the engine's listener and the current Context, copy
 * their arguments in through setters, then call start(). The listener lives in one field and is
 * read at the moment each request is built. Context.getCurrentContext() is fetched again on each
 * call, which is how credentials written by signin and the reset done by signout reach later
 * requests. The timeline methods share one private helper that varies only the path string, and
 * many overloads fill in defaults before delegating to a fuller overload.
 */
package com.renmelia.cotweet.api;

import com.renmelia.cotweet.api.requests.AddSavedSearchRequest;
import com.renmelia.cotweet.api.requests.ArchiveTweetRequest;
import com.renmelia.cotweet.api.requests.AssignRequest;
import com.renmelia.cotweet.api.requests.CompleteAssignmentRequest;
import com.renmelia.cotweet.api.requests.DeltasRequest;
import com.renmelia.cotweet.api.requests.DestroyTweetRequest;
import com.renmelia.cotweet.api.requests.FacebookCommentRequest;
import com.renmelia.cotweet.api.requests.FacebookMessageRequest;
import com.renmelia.cotweet.api.requests.FilterCountsRequest;
import com.renmelia.cotweet.api.requests.FollowRequest;
import com.renmelia.cotweet.api.requests.GetTweetRequest;
import com.renmelia.cotweet.api.requests.ListMessagesRequest;
import com.renmelia.cotweet.api.requests.ListsRequest;
import com.renmelia.cotweet.api.requests.LoadUserContextRequest;
import com.renmelia.cotweet.api.requests.LoginRequest;
import com.renmelia.cotweet.api.requests.MessageRetweetsRequest;
import com.renmelia.cotweet.api.requests.MessagesRequest;
import com.renmelia.cotweet.api.requests.RemoveApprovalRequest;
import com.renmelia.cotweet.api.requests.RemoveDraftRequest;
import com.renmelia.cotweet.api.requests.RemoveSavedSearchRequest;
import com.renmelia.cotweet.api.requests.ReportSpamRequest;
import com.renmelia.cotweet.api.requests.ResponsesRequest;
import com.renmelia.cotweet.api.requests.SaveDraftRequest;
import com.renmelia.cotweet.api.requests.SavedSearchesRequest;
import com.renmelia.cotweet.api.requests.SearchRequest;
import com.renmelia.cotweet.api.requests.SendMessageRequest;
import com.renmelia.cotweet.api.requests.SetTagRequest;
import com.renmelia.cotweet.api.requests.TagMessagesRequest;
import com.renmelia.cotweet.api.requests.TagsRequest;
import com.renmelia.cotweet.api.requests.TwittererAddNoteRequest;
import com.renmelia.cotweet.api.requests.TwittererConversationsRequest;
import com.renmelia.cotweet.api.requests.TwittererFollowRequest;
import com.renmelia.cotweet.api.requests.TwittererFollowingRequest;
import com.renmelia.cotweet.api.requests.TwittererListsRequest;
import com.renmelia.cotweet.api.requests.TwittererNotesRequest;
import com.renmelia.cotweet.api.requests.TwittererUpdatesRequest;
import com.renmelia.cotweet.api.requests.UploadMediaRequest;
import com.renmelia.cotweet.api.requests.UserDetailsRequest;

import java.io.File;
import java.util.Date;

/**
 * Holds no state besides the listener, and each call creates its own request object, so two calls
 * never share a request.
 */
public class Engine
{
	public static final String TAG = "CoTweet";
	/**
	 * Length bound offered to callers, for example 140 characters for a message body; the methods
	 * in this class pass text to their requests without reading it.
	 */
	public static final int MAX_MESSAGE_LENGTH = 140;

	
	public EngineListener getListener(){ return _listener; }
	/**
	 * Replaces the listener only for requests built after this call, because each method reads
	 * _listener when it constructs its request. A request created earlier keeps the reference it
	 * was given. Passing null is accepted, and that null is then handed to later requests.
	 */
	public void setListener(EngineListener listener)
	{
		_listener = listener;
	}
	
	
	/**
	 * Leaves _listener null until setListener is called, so any request built before then receives
	 * a null listener.
	 */
	public Engine() { }
	/**
	 * Chains to the no-argument constructor, then assigns the listener through setListener so the
	 * field is written in only one place.
	 */
	public Engine(EngineListener listener){
		this();
		setListener(listener);
	}
	
	
	
	/**
	 * Builds the login request from whatever username and password the current Context already
	 * holds; use the two-argument overload to set them first.
	 */
	public void signin()
	{
		LoginRequest request = new LoginRequest(_listener, Context.getCurrentContext());
		request.start();
	}
	/**
	 * Writes the credentials into the shared current Context before delegating, so the login
	 * request built by signin() finds them in that same context.
	 */
	public void signin(String username, String password)
	{
		Context ctx = Context.getCurrentContext();
		ctx.setUsername(username);
		ctx.setPassword(password);
		
		signin();
	}
	/**
	 * Sends no request and leaves the listener alone; it only resets the current Context. Because
	 * later methods fetch Context.getCurrentContext() again, they see whatever state that reset
	 * leaves.
	 */
	public void signout()
	{
		Context.resetCurrentContext();
	}
	/**
	 * Follows the same pattern as signin() without credentials: one request built from the
	 * listener and the current Context, then started.
	 */
	public void loadUserContext()
	{
		LoadUserContextRequest request = new LoadUserContextRequest(_listener, Context.getCurrentContext());
		request.start();
	}

	
	
	/**
	 * Takes no arguments; everything the request needs comes from the listener and the current
	 * Context.
	 */
	public void tags()
	{
		TagsRequest request = new TagsRequest(_listener, Context.getCurrentContext());
		request.start();
	}

	
	
	/**
	 * Like tags(), this builds a request that carries no parameters of its own.
	 */
	public void lists()
	{
		ListsRequest request = new ListsRequest(_listener, Context.getCurrentContext());
		request.start();
	}


	
	/**
	 * Facebook users are addressed by numeric id, so the id is turned into its decimal string and
	 * the medium is fixed to "facebook"; for example, 42L becomes "42".
	 */
	public void getUserDetails(long userId){ getUserDetails(Long.toString(userId), "facebook"); }
	/**
	 * A String argument is treated as a Twitter username, and no channels are set on this path.
	 */
	public void getUserDetails(String username){ getUserDetails(username, "twitter"); }
	
	/**
	 * Sets username and medium only; channels stay at the request's default, unlike the
	 * three-argument overload below.
	 */
	public void getUserDetails(String username, String medium)
	{
		UserDetailsRequest request = new UserDetailsRequest(_listener, Context.getCurrentContext());
		request.setUsername(username);
		request.setMedium(medium);
		request.start();
	}
	
	
	
	/**
	 * Does the same as the two-argument form and also forwards a channels string exactly as given.
	 */
	public void getUserDetails(String username, String medium, String channels)
	{
		UserDetailsRequest request = new UserDetailsRequest(_listener, Context.getCurrentContext());
		request.setUsername(username);
		request.setMedium(medium);
		request.setChannels(channels);
		request.start();
	}
	
	
	
	
	/**
	 * Scopes the counts by a workgroup id and a Channel object; both are copied into the request
	 * before start().
	 */
	public void filterCounts(int workgroupId, Channel channel)
	{
		FilterCountsRequest request = new FilterCountsRequest(_listener, Context.getCurrentContext());
		request.setWorkgroupId(workgroupId);
		request.setChannel(channel);
		
		request.start();
	}
	


	/**
	 * The no-argument timeline overloads pass a null maxDate, which is handed to setMaxDate
	 * unchanged.
	 */
	public void messages(){ messages(null); }
	/**
	 * The timeline methods in this group differ only in the path string they hand to _messages;
	 * the request type and listener are the same for all of them.
	 */
	public void messages(Date maxDate){ _messages("api/1/timeline/messages.json", maxDate); }

	
	
	public void directMessages(){ directMessages(null); }
	public void directMessages(Date maxDate){ _messages("api/1/timeline/dms.json", maxDate); }



	public void replies(){ replies(null); }
	public void replies(Date maxDate){ _messages("api/1/timeline/replies.json", maxDate); }
	
	
	
	
	public void posts(){ posts(null); }
	public void posts(Date maxDate){ _messages("/api/1/timeline/posts.json", maxDate); }
	
	
	
	
	public void comments(){ comments(null); }
	public void comments(Date maxDate){ _messages("/api/1/timeline/comments.json", maxDate); }
	
	
	
	
	public void mentions(){ mentions(null); }
	public void mentions(Date maxDate){ _messages("api/1/timeline/mentions.json", maxDate); }
	
	
	
	
	public void assignments(){ assignments(null); }
	public void assignments(Date maxDate){ _messages("api/1/timeline/assigned_to_me.json", maxDate); }
	
	
	
	/**
	 * Identifies the assignment by the tweet id together with its channel id.
	 */
	public void completeAssignment(long tweetId, long channelId)
	{
		CompleteAssignmentRequest request = new CompleteAssignmentRequest(_listener, Context.getCurrentContext());
		request.setTweetId(tweetId);
		request.setChannelId(channelId);
		request.start();
	}
	
	
	
	public void archive(){ archive(null); }
	public void archive(Date maxDate){ _messages("api/1/timeline/archive.json", maxDate); }

	
	
	public void completedByMe(){ completedByMe(null); }
	public void completedByMe(Date maxDate){ _messages("api/1/timeline/completed_by_me.json", maxDate); }
	
	
	
	public void claimedByMe(){ claimedByMe(null); }
	public void claimedByMe(Date maxDate){ _messages("api/1/timeline/claimed_by_me.json", maxDate); }
	
	
	
	public void sent(){ sent(null); }
	public void sent(Date maxDate){ _messages("api/1/timeline/sent.json", maxDate); }
	
	
	
	
	/**
	 * Has only a Date overload, so callers pass null explicitly where other timelines offer a
	 * no-argument form.
	 */
	public void drafts(Date maxDate){ _messages("api/1/timeline/drafts.json", maxDate); }

	
	
	public void scheduled(){ scheduled(null); }
	public void scheduled(Date maxDate){ _messages("api/1/timeline/scheduled.json", maxDate); }

	
	
	public void twitterTimeline(){ twitterTimeline(null); }
	public void twitterTimeline(Date maxDate){ _messages("api/1/timeline/twitter_friends_timeline.json", maxDate); }
	
	
	
	/**
	 * Like drafts, this has only the Date form.
	 */
	public void approvals(Date maxDate){ _messages("/api/1/timeline/approval.json", maxDate); }

	
	
	/**
	 * This method and the three after it also take only a Date, so there is no no-argument
	 * shortcut for them.
	 */
	public void submittedToWorkgroup(Date maxDate)
	{
		_messages("/api/1/timeline/waiting_for_workgroup.json", maxDate);
	}

	

	public void waitingForMe(Date maxDate)
	{
		_messages("/api/1/timeline/waiting_for_me.json", maxDate);
	}

	

	public void submittedByMe(Date maxDate){
		_messages("/api/1/timeline/approval_by_me.json", maxDate);
	}
	
	
	
	public void waitingForOther(Date maxDate)
	{		
		_messages("/api/1/timeline/waiting_for_other.json", maxDate);
	}





	/**
	 * Builds one MessagesRequest per call, so timelines fetched back to back run as separate
	 * requests, each with its own path and date. The path is stored exactly as passed.
	 */
	private void _messages(String path, Date maxDate)
	{
		MessagesRequest request = new MessagesRequest(_listener, Context.getCurrentContext());
		request.setPath(path);
		request.setMaxDate(maxDate);
		request.start();
	}
	/**
	 * Addresses the message by record id and channel id, not by tweet id. isQueued is a Boolean
	 * object, so null reaches the request unchanged.
	 */
	public void destroyTweet(long recordID, long channelID, Boolean isQueued){
		
		DestroyTweetRequest request = new DestroyTweetRequest(_listener, Context.getCurrentContext());
		request.setChannelID(channelID);
		request.setRecordID(recordID);
		request.setIsQueued(isQueued);
		request.start();
	}
	/**
	 * Passes only the tweet id; the retweets are requested for that single message.
	 */
	public void messageRetweets(long tweetID)
	{
		MessageRetweetsRequest request= new MessageRetweetsRequest(_listener, Context.getCurrentContext());
		request.setTweetID(tweetID);
		request.start();
		
	}
	/**
	 * Takes no parameters; the request is built only from the listener and the current Context.
	 */
	public void deltas()
	{
		DeltasRequest request = new DeltasRequest(_listener, Context.getCurrentContext());
		request.start();
	}
	
	
	
	
	
	

	

	public void createUpdate(
			String message,
			Geo geo,
			Attachment attachment,
			long channel,
			Date deliverAt,
			Boolean contributorEnabled,
			long approver)
	{

		// Marks the update as APPROVAL_SUBMIT and forwards the approver id. This separates it from
		// sendDraft, which sets no approval type, and from approveApproval and updateApproval,
		// which set APPROVE and UPDATE. The object arguments geo, attachment, deliverAt and
		// contributorEnabled are forwarded even when null.
		SendMessageRequest request = new SendMessageRequest(_listener, Context.getCurrentContext());
		request.setMessageType(SendMessageRequest.MESSAGE_TYPE_UPDATE);
		request.setApprovalMessageType(SendMessageRequest.APPROVAL_SUBMIT);
		request.setMessage(message);
		request.setGeo(geo);
		request.setAttachment(attachment);
		request.setChannel(channel);
		request.setDeliverAt(deliverAt);
		request.setContributedEnabled(contributorEnabled);
		request.setApprover(approver);
		request.start();
	}
	

	public void createFacebookComment(
			long channelId,
			String message,
			String mediumId,
			long messageId,
			Date deliverAt,
			long approver)
	{
		// Uses FacebookCommentRequest's own APPROVAL_SUBMIT constant. The target is given twice:
		// as mediumId, a String, and as messageId, a long.
		FacebookCommentRequest request = new FacebookCommentRequest(_listener, Context.getCurrentContext());
		request.setApprovalMessageType(FacebookCommentRequest.APPROVAL_SUBMIT);
		request.setChannelId(channelId);
		request.setMessage(message);
		request.setMediumId(mediumId);
		request.setMessageId(messageId);
		request.setDeliverAt(deliverAt);
		request.setApprover(approver);


		request.start();
	}
	


	public void sendDraft(
			long msgId,
			String message,
			Geo geo,
			Attachment attachment,
			long channel,
			Date deliverAt,
			Boolean contributorEnabled)
	{
		// Reuses SendMessageRequest with the update type but sets no approval type and no
		// approver. msgId names the existing draft, and setIsDraft(true) flags it as one.
		SendMessageRequest request = new SendMessageRequest(_listener, Context.getCurrentContext());
		request.setMessageType(SendMessageRequest.MESSAGE_TYPE_UPDATE);
		request.setMsgId(msgId);
		request.setMessage(message);
		request.setGeo(geo);
		request.setAttachment(attachment);
		request.setChannel(channel);
		request.setDeliverAt(deliverAt);
		request.setContributedEnabled(contributorEnabled);
		request.setIsDraft(true);
		request.start();
	}




	public void saveDraft(long msgId, String message, long channel, Attachment attachment)
	{
		// Stores text, channel and attachment under msgId. Unlike sendDraft, it carries no geo,
		// delivery time or contributor flag.
		SaveDraftRequest request = new SaveDraftRequest(_listener, Context.getCurrentContext());
		request.setMsgId(msgId);
		request.setMessage(message);
		request.setChannel(channel);
		request.setAttachment(attachment);
		request.start();
	}




	public void removeDraft(long msgId)
	{
		// Passes the draft id through the constructor rather than through a setter.
		RemoveDraftRequest request = new RemoveDraftRequest(_listener, Context.getCurrentContext(), msgId);
		request.start();
	}

	

	
	public void approveApproval(
			long msgId,
			String message,
			long channel,
			Attachment attachment,
			Geo geo,
			Date deliverAt)
	{
		// Marks APPROVAL_APPROVE and resends the message fields for msgId. No approver and no
		// contributor flag are set on this path.
		SendMessageRequest request = new SendMessageRequest(_listener, Context.getCurrentContext());
		request.setMessageType(SendMessageRequest.MESSAGE_TYPE_UPDATE);
		request.setApprovalMessageType(SendMessageRequest.APPROVAL_APPROVE);
		request.setMsgId(msgId);
		request.setMessage(message);
		request.setGeo(geo);
		request.setAttachment(attachment);
		request.setChannel(channel);
		request.setDeliverAt(deliverAt);
		request.start();
	}


	
	public void updateApproval(
			long msgId,
			long approver,
			String message,
			long channel,
			Attachment attachment,
			Geo geo,
			Date deliverAt)
	{
		// Sends the same fields as approveApproval plus an approver, with APPROVAL_UPDATE as the
		// approval type.
		SendMessageRequest request = new SendMessageRequest(_listener, Context.getCurrentContext());
		request.setMessageType(SendMessageRequest.MESSAGE_TYPE_UPDATE);
		request.setApprovalMessageType(SendMessageRequest.APPROVAL_UPDATE);
		request.setMsgId(msgId);
		request.setApprover(approver);
		request.setMessage(message);
		request.setGeo(geo);
		request.setAttachment(attachment);
		request.setChannel(channel);
		request.setDeliverAt(deliverAt);
		request.start();
	}
	public void removeApproval(long msgId)
	{
		// As in removeDraft, the message id is a constructor argument.
		RemoveApprovalRequest request = new RemoveApprovalRequest(_listener, Context.getCurrentContext(), msgId);
		request.start();
	}
	public void facebookMessage(long channelId, long messageId, Object callbackData)
	{
		// callbackData is handed to the request untouched; this method never reads it.
		FacebookMessageRequest request = new FacebookMessageRequest(_listener, Context.getCurrentContext());
		request.setChannelId(channelId);
		request.setMessageId(messageId);
		request.setCallbackData(callbackData);
		request.start();
	}
	
	
	
	
	
	public void directMessage(String message,
			Geo geo,
			Attachment attachment,
			long channel,
			long toTweetId,
			long importTweetId,
			long toUserId,
			String toUserName,
			Boolean requiresCreate,
			Date deliverAt,
			Boolean contributorEnabled)
	{
		// Sets MESSAGE_TYPE_DIRECT_MESSAGE, and the recipient can be named by toUserId and
		// toUserName. Unlike createReply, no toRecordId is set.
		SendMessageRequest request = new SendMessageRequest(_listener, Context.getCurrentContext());
		request.setMessageType(SendMessageRequest.MESSAGE_TYPE_DIRECT_MESSAGE);
		request.setMessage(message);
		request.setGeo(geo);
		request.setAttachment(attachment);
		request.setChannel(channel);
		request.setToTweetId(toTweetId);
		request.setImportTweetId(importTweetId);
		request.setToUserId(toUserId);
		request.setToUserName(toUserName);
		request.setRequiresCreate(requiresCreate);
		request.setDeliverAt(deliverAt);
		request.setContributedEnabled(contributorEnabled);
		request.start();
	}
	
	
	
	
	/*!
	 * Create Reply
	 */
	public void createReply(String message,
			Geo geo,
			Attachment attachment,
			long channel,
			long toTweetId,
			long toRecordId,
			long importTweetId,
			long toUserId,
			String toUserName,
			Boolean requiresCreate,
			Date deliverAt,
			Boolean contributorEnabled){

		// Uses the same MESSAGE_TYPE_UPDATE as createUpdate. What differs is the set of target
		// fields: toTweetId, toRecordId, importTweetId, toUserId and toUserName. No approval type
		// or approver is set.
		SendMessageRequest request = new SendMessageRequest(_listener, Context.getCurrentContext());
		request.setMessageType(SendMessageRequest.MESSAGE_TYPE_UPDATE);
		request.setMessage(message);
		request.setGeo(geo);
		request.setAttachment(attachment);
		request.setChannel(channel);
		request.setToTweetId(toTweetId);
		request.setToRecordId(toRecordId);
		request.setImportTweetId(importTweetId);
		request.setToUserId(toUserId);
		request.setToUserName(toUserName);
		request.setRequiresCreate(requiresCreate);
		request.setDeliverAt(deliverAt);
		request.setContributedEnabled(contributorEnabled);
		request.start();
	}
	
	
	public void createRetweet(String message,
			long channel,
			long toTweetId,
			long toRecordId,
			long importTweetId,
			long toUserId,
			String toUserName,
			Boolean requiresCreate,
			Date deliverAt,
			Boolean contributorEnabled)
	{
		// Sets MESSAGE_TYPE_RETWEET with the same target fields as createReply, but with no geo
		// and no attachment.
		SendMessageRequest request = new SendMessageRequest(_listener, Context.getCurrentContext());
		request.setMessageType(SendMessageRequest.MESSAGE_TYPE_RETWEET);
		request.setMessage(message);
		request.setChannel(channel);
		request.setToTweetId(toTweetId);
		request.setToRecordId(toRecordId);
		request.setImportTweetId(importTweetId);
		request.setToUserId(toUserId);
		request.setToUserName(toUserName);
		request.setRequiresCreate(requiresCreate);
		request.setDeliverAt(deliverAt);
		request.setContributedEnabled(contributorEnabled);
		request.start();
	}

	
	
	
	
	public void assign(long tweetId, String notes, long assignedTo, long channelId, Boolean requiresCreate)
	{
		// Forwards notes and the assignee id as given; requiresCreate is a Boolean object and may
		// be null.
		AssignRequest request = new AssignRequest(_listener, Context.getCurrentContext());
		request.setTweetId(tweetId);
		request.setNotes(notes);
		request.setAssignedTo(assignedTo);
		request.setChannelId(channelId);
		request.setRequiresCreate(requiresCreate);
		request.start();
	}

	
	
	public void archiveTweet(long tweetId, long channelId, Boolean isClosed)
	{
		// isClosed is forwarded as a Boolean object, so null is passed through rather than
		// defaulted.
		ArchiveTweetRequest request = new ArchiveTweetRequest(_listener, Context.getCurrentContext());
		request.setTweetId(tweetId);
		request.setChannelId(channelId);
		request.setIsClosed(isClosed);
		request.start();
	}


	public void tag(long recordId, String originId, String medium, long tagId,
			long channelId, Boolean requiresCreate) {
		// Delegates with state true; untag below passes false.
		setTag(recordId, originId, medium, tagId, channelId, true, requiresCreate);
	}
	
	
	public void untag(long recordId, String originId, String medium, long tagId,
			long channelId, Boolean requiresCreate) {
		// Differs from tag only in the false state passed on.
		setTag(recordId, originId, medium, tagId, channelId, false, requiresCreate);
	}

	
	public void setTag(long recordId, String originId, String medium, long tagId,
			long channelId, Boolean state, Boolean requiresCreate)
	{
		// Carries both a numeric recordId and a String originId along with the medium. state is
		// the flag that tag and untag set to true and false.
		SetTagRequest request = new SetTagRequest(_listener, Context.getCurrentContext());
		request.setRecordId(recordId);
		request.setOriginId(originId);
		request.setMedium(medium);
		request.setTagId(tagId);
		request.setChannelId(channelId);
		request.setTagState(state);
		request.setRequiresCreate(requiresCreate);
		request.start();
	}
	

	public void reportAsSpam(long messageId)
	{
		// Sends only the message id.
		ReportSpamRequest request = new ReportSpamRequest(_listener, Context.getCurrentContext());
		request.setMessageId(messageId);
		request.start();
	}
	
	
	
	
	
	public void conversations(long twitterer)
	{
		// Requests the conversations for one twitterer id.
		TwittererConversationsRequest request = new TwittererConversationsRequest(_listener, Context.getCurrentContext());
		request.setTwittererId(twitterer);
		request.start();
	}
	
	
	
	
	public void twittererUpdates(long twitterer, long maxTweet)
	{
		// maxTweet is forwarded unchanged alongside the twitterer id.
		TwittererUpdatesRequest request = new TwittererUpdatesRequest(_listener, Context.getCurrentContext());
		request.setTwittererId(twitterer);
		request.setMaxTweet(maxTweet);
		request.start();
	}
	
	
	
	
	public void twittererLists(long twitterer)
	{
		// Requests the lists for one twitterer id.
		TwittererListsRequest request = new TwittererListsRequest(_listener, Context.getCurrentContext());
		request.setTwittererId(twitterer);
		request.start();
	}
	
	
	
	
	public void twittererNotes(long twitterer)
	{
		// Reads notes for the twitterer; twittererAddNote below writes one.
		TwittererNotesRequest request = new TwittererNotesRequest(_listener, Context.getCurrentContext());
		request.setTwittererId(twitterer);
		
		request.start();
	}


	
	
	public void twittererAddNote(long twitterer, String note)
	{
		// Sends the note text exactly as given, with no length check here.
		TwittererAddNoteRequest request = new TwittererAddNoteRequest(_listener, Context.getCurrentContext());
		
		request.setTwittererId(twitterer);
		request.setNote(note);
		request.start();
	}



	
	public void twittererFollowing(long twitterer)
	{
		// Requests the following list for one twitterer id.
		TwittererFollowingRequest request = new TwittererFollowingRequest(_listener, Context.getCurrentContext());
		request.setTwittererId(twitterer);
		request.start();		
	}
	
	
	
	
	public void twittererFollow ( long twitterer, long channelId, Boolean follow )
	{
		// The follow Boolean selects the direction on the request; the channel id says which
		// account acts.
		TwittererFollowRequest request = new TwittererFollowRequest(_listener, Context.getCurrentContext());
		request.setTwittererId(twitterer);
		request.setChannelId(channelId);
		request.setFollow(follow);
		request.start();
	}
	
	
	
	
	public void search(String searchText)
	{
		// Defaults to Twitter and, through the two-argument int overload, to
		// SearchRequest.NO_PAGE.
		search(SearchRequest.FOR_TWITTER, searchText);
	}
	public void search(String searchText, int page)
	{
		// Defaults the medium to Twitter but keeps the caller's page.
		search(SearchRequest.FOR_TWITTER, searchText, page);
	}
	public void search(int medium, String searchText)
	{
		// Fills in SearchRequest.NO_PAGE when no page is given.
		search(medium, searchText, SearchRequest.NO_PAGE);
	}
	
	
	public void search(int medium, String searchText, int page)
	{
		// The int overloads that take a page all end here.
		SearchRequest request = new SearchRequest(_listener, Context.getCurrentContext());
		request.setMedium(medium);
		request.setSearchText(searchText);
		request.setPage(page);
		request.start();
	}
	
	
	
	
	public void search(int medium, String searchText, String channels, long maxID)
	{
		// Takes a separate path that sets channels and maxID but never calls setPage, so the page
		// stays at the request's default.
		SearchRequest request = new SearchRequest(_listener, Context.getCurrentContext());
		request.setMedium(medium);
		request.setSearchText(searchText);
		request.setChannels(channels);
		request.setMaxID(maxID);
		request.start();
	}
	
	
	
	
	public void getTweet ( long tweetId, String channels )
	{
		// Fetches one tweet by id, scoped by the channels string.
		GetTweetRequest request = new GetTweetRequest(_listener, Context.getCurrentContext());
		request.setTweetId(tweetId);
		request.setChannels(channels);
		request.start();
	}
	
	
	public void savedSearches()
	{
		// Takes no parameters; the saved-search list comes from the current Context.
		SavedSearchesRequest request = new SavedSearchesRequest(_listener, Context.getCurrentContext());
		request.start();
	}
	
	
	
	
	public void addSavedSearch(String query, int medium){
		// The query doubles as the title; for example, saving "coffee" stores the title "coffee"
		// as well.
		addSavedSearch(query, query, medium);
	}
	
	
	
	public void addSavedSearch(String query, String title, int medium)
	{
		// Maps the int medium to the remote string. Only SearchRequest.FOR_FACEBOOK yields
		// "facebook"; FOR_TWITTER and any other int yield "twitter".
		String remoteMedium = "twitter";
		if ( medium == SearchRequest.FOR_FACEBOOK ) { remoteMedium = "facebook"; }
		AddSavedSearchRequest request = new AddSavedSearchRequest(_listener, Context.getCurrentContext());
		request.setQuery(query);
		request.setTitle(title);
		request.setMedium(remoteMedium);
		request.start();
	}
	
	public void removeSavedSearch(long savedSearchId)
	{
		// Deletes by id and leaves the query value null.
		removeSavedSearch(savedSearchId, null);
	}
	
	public void removeSavedSearch(String query)
	{
		// Deletes by query text, with the id set to 0.
		removeSavedSearch(0l, query);
	}
	
	public void removeSavedSearch(long savedSearchId, String query)
	{
		// Both value and id are set on every call; the single-key overloads fill in the other one
		// with null or 0.
		RemoveSavedSearchRequest request = new RemoveSavedSearchRequest(_listener, Context.getCurrentContext());
		request.setValue(query);
		request.setId(savedSearchId);
		request.start();
	}
	
	
	public void uploadMedia(File file)
	{
		// Sets only the file; no MIME type is given to the request.
		UploadMediaRequest request = new UploadMediaRequest(_listener, Context.getCurrentContext());
		request.setFile(file);
		
		request.start();		
	}
	
	
	public void uploadMedia(File file, String mimetype)
	{
		// Forwards the file together with an explicit MIME type.
		UploadMediaRequest request = new UploadMediaRequest(_listener, Context.getCurrentContext());
		request.setFile(file);
		request.setFileMimeType(mimetype);
		
		request.start();		
	}

	
	public void uploadMedia(byte[] data, String mimetype)
	{
		// Sends raw bytes instead of a file, so the MIME type is the only description of the
		// content.
		UploadMediaRequest request = new UploadMediaRequest(_listener, Context.getCurrentContext());
		request.setBytes(data);
		request.setFileMimeType(mimetype);
		
		request.start();		
	}

	
	public void listMessages ( String path )
	{
		// The path is passed through as given; this method builds no path itself.
		ListMessagesRequest request = new ListMessagesRequest(_listener, Context.getCurrentContext());
		request.setPath(path);
		request.start();
	}
	
	
	public void tagMessages ( long tag )
	{
		// Sends a single tag with limit 0.
		tagMessages(tag, 0);
	}
	
	public void tagMessages ( long[] tags )
	{
		// Sends the tag array with limit 0.
		tagMessages(tags, 0);
	}
	
	public void tagMessages ( long tag, int limit )
	{
		// Wraps the single id in a one-element array, so one request type serves both forms; for
		// example, 7 becomes {7}.
		long[] tags = { tag };
		tagMessages(tags, limit);
	}
	
	public void tagMessages ( long[] tags, int limit )
	{
		// Limit 0 is the value the shorter overloads pass.
		TagMessagesRequest request = new TagMessagesRequest(_listener, Context.getCurrentContext());
		request.setTags(tags);
		request.setLimit(limit);
		request.start();
	}


	
	public void responses ( Message message )
	{
		// Reads the id and channel id from the message, so the message must not be null.
		responses ( message.getId(), message.getChannelId() );
	}
	public void responses ( long messageId, long channelId )
	{
		// Sets the channel id before the message id; both are plain longs.
		ResponsesRequest request = new ResponsesRequest(_listener, Context.getCurrentContext());
		request.setChannelId(channelId);
		request.setMessageId(messageId);
		request.start();
	}



	
	public void follow ( long channelId, long userId )
	{
		// follow and unfollow differ only in the value given to setIsFollowing, here true.
		FollowRequest request = new FollowRequest(_listener, Context.getCurrentContext());
		request.setChannelId(channelId);
		request.setUserId(userId);
		request.setIsFollowing(true);
		request.start();
	}
	public void unfollow ( long channelId, long userId )
	{
		// Same as follow but with setIsFollowing(false).
		FollowRequest request = new FollowRequest(_listener, Context.getCurrentContext());
		request.setChannelId(channelId);
		request.setUserId(userId);
		request.setIsFollowing(false);

		request.start();
	}
	
	
	
	
	/**
	 * The only instance field; every request-building method reads it at call time.
	 */
	private EngineListener _listener;
}
