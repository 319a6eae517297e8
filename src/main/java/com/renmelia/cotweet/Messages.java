/*
 * Shows one inbox folder of messages, chosen by the intent's "id" extra, as a list that loads more
 * messages as the user scrolls to its end. onCreate wires the buttons and list listeners, creates
 * the Engine with this activity as its listener and asks for the first page. Each Engine reply
 * arrives in onResponseReceived, which either replaces the list (first page) or appends to it
 * (later pages). The fields since, debounce, hasMoreMessages and priorFirst carry the paging state
 * between the scroll listener, onLastListItemDisplayed, refresh and onResponseReceived. In the
 * drafts folder, a tap reopens a draft in Compose and a long press offers to delete it.
 */
package com.renmelia.cotweet;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.renmelia.cotweet.adapters.MessagesAdapter;
import com.renmelia.cotweet.api.Context;
import com.renmelia.cotweet.api.Engine;
import com.renmelia.cotweet.api.EngineListener;
import com.renmelia.cotweet.api.Message;
import com.renmelia.cotweet.api.Workgroup;
import com.renmelia.cotweet.api.requests.MessagesRequest;
import com.renmelia.cotweet.api.requests.RemoveDraftRequest;
import com.renmelia.cotweet.api.util.MenuBackgroundInflaterFactory;
import com.flurry.android.FlurryAgent;

import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Messages extends Activity implements EngineListener {
	private static final String TAG = "CoTweet";
	
	/**
	 * Cleared when a later page comes back with exactly one message; while false, reaching the
	 * list's end requests nothing. refresh() sets it back to true.
	 */
	private boolean		hasMoreMessages	= true;
	
	/**
	 * Sends the folder and draft requests; its replies come back through onResponseReceived.
	 */
	private Engine 		engine 					= null;
	/**
	 * Shared by the first-page load and by draft deletion; onResponseReceived cancels whichever
	 * one is showing and nulls the field.
	 */
	private ProgressDialog 	progressDialog	= null;
	private TextView		title;
	private MessagesAdapter adapter 		= null;
	/**
	 * Date of the last listed message when a later page was requested; null means the next reply
	 * replaces the whole list instead of extending it.
	 */
	private Date 			since 			= null;
	/**
	 * Set when a later page is requested and cleared when a MessagesRequest reply arrives, so
	 * repeated end-of-list scroll events send at most one page request at a time.
	 */
	private boolean			debounce		= false;
	/**
	 * Holds the first visible position at the last page trigger. The starting value -1 matches no
	 * real position; a first page sets it back, as its end may sit where an earlier page's did.
	 */
	private int				priorFirst		= -1;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.messages);

		// Check if we're finished and need to re-start at log in
		boolean finished = this.getIntent().getBooleanExtra("FINISHED", false);
		// A FINISHED extra sends the user back to Login and closes this screen without building
		// the list or the Engine.
		if (finished) {
			Intent intent = new Intent(this, Login.class);
			startActivity(intent);
			finish();
		} else {
			// Set up our title
			title = (TextView) findViewById(R.id.title);
			title.setText(this.getIntent().getStringExtra("title"));
			
			// Set up our back button
			ImageView backButton = (ImageView) findViewById(R.id.messages_back_button);
			backButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Passes the current workgroup to Tabs as JSON text under the "workgroup"
					// extra.
					Workgroup workgroup = Context.getCurrentContext().getCurrentWorkgroup();
					JSONObject json = workgroup.getJSONObject();
					Intent intent = new Intent(Messages.this, Tabs.class);
					intent.putExtra("workgroup", json.toString());
					startActivity(intent);
				}
			});
			
			// Set up our compose/message button
			ImageView composeButton = (ImageView) findViewById(R.id.compose_button);
			composeButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					compose();
				}
			});
			
			// Set up the message list
			adapter = new MessagesAdapter(this);
			ListView listView = (ListView) findViewById(R.id.message_list);
			listView.setAdapter(adapter);

			// The drafts folder gets its own click handlers; every other folder opens
			// MessageDetails with just the tapped position.
			if (getIntent().getIntExtra("id", 0) == R.id.inbox_draft_messages) {
				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						Message msg = (Message) adapter.getItem(position);
						Intent intent = new Intent(Messages.this, Compose.class);
						
						// A draft without twitter.attachment throws here and is opened with no
						// attachment extra.
						try {
							JSONObject attachment = msg.getJSONObject().getJSONObject("twitter").getJSONObject("attachment");
							intent.putExtra("attachment", attachment.toString());
						} catch (JSONException e) {
						}
						
						intent.putExtra("msgId", msg.getId());
						intent.putExtra("position", position);
						
						intent.putExtra("draft", msg.getMessage());
						intent.putExtra("channelId", (long)msg.getChannelId());
						startActivity(intent);
						
					}
				});
				
				listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
					@Override
					public boolean onItemLongClick(AdapterView<?> parent,
							View view, int position, long id) {
						
						AlertDialog.Builder builder = new AlertDialog.Builder(Messages.this);
						
						final Message msg = (Message) adapter.getItem(position);
						final Resources res = getResources();
						
						builder.setMessage(res.getString(R.string.delete_draft_question))
						       .setCancelable(false)
						       .setPositiveButton(res.getString(R.string.Yes), new DialogInterface.OnClickListener() {
						           public void onClick(DialogInterface dialog, int id) {
						               // The delete is sent before the progress dialog is shown;
						               // its reply, a RemoveDraftRequest, dismisses the dialog and
						               // reloads the folder from the first page.
						               engine.removeDraft(msg.getId());
						               progressDialog = ProgressDialog.show(Messages.this, res.getString(R.string.deleting), res.getString(R.string.please_wait_draft_remove));
						           }
						       })
						       .setNegativeButton(res.getString(R.string.No), new DialogInterface.OnClickListener() {
						           public void onClick(DialogInterface dialog, int id) {
						           }
						       });
						AlertDialog alert = builder.create();
						alert.show();
						
						return true;
					}
				});
			} else {
				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						Intent intent = new Intent(Messages.this, MessageDetails.class);
						intent.putExtra("position", position);
						startActivity(intent);
					}
				});
			}
			
			// Paging runs off a scroll listener on the list; priorFirst keeps a page
			// from being requested twice for the same scroll position.
			listView.setOnScrollListener(new AbsListView.OnScrollListener() {
				public void onScroll(AbsListView view, int first, int visible, int total) {
					// Fires only when the list is longer than the screen, its last row is showing
					// and the first visible position differs from the last trigger. Example: total
					// 20, visible 8, first 12 triggers once and records 12; further callbacks at
					// first 12 are ignored, and after 19 rows are appended the next trigger needs
					// first 31 with total 39.
					if (visible < total && first + visible == total && first != priorFirst) {
						priorFirst = first;
						onLastListItemDisplayed(total, visible);
					}
				}
	
				public void onScrollStateChanged(AbsListView view, int scrollState) {}
			});
			
			// Set up the engine and throw off our request
			engine = new Engine(this);
			refresh();
		}
	}
	
	protected void onResume() {
		super.onResume();
		// Redraws the rows from the adapter's current list each time the screen comes back to the
		// front.
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * Method called when the end of the message list is reached in order to support automatic paging.
	 */
	private void onLastListItemDisplayed(int total, int visible) {
		// Example: with 20 rows listed, the message at index 19 supplies since, and the next page
		// is requested with only a toast, no progress dialog.
		if (hasMoreMessages && debounce == false) {
			debounce = true;
			
			// Find the last message in the list and grab it's date as the starting point for the next page
			Message lastMessage = adapter.getMessages().get(total - 1);
			since = lastMessage.getDate();
			
			String message = String.format(getResources().getString(R.string.loading_additional_messages), getIntent().getStringExtra("title"));
			Toast.makeText(this, message.toLowerCase(), Toast.LENGTH_SHORT).show();
			refresh(false);
		}
	}
	
	/**
	 * Convenience method to go fetch the first page of messages for the current group.
	 */
	private void refresh() {
		// Clearing since makes the reply replace the list; resetting hasMoreMessages lets paging
		// resume after an earlier end of folder.
		hasMoreMessages = true;
		since = null;
		refresh(true);
	}
	
	/**
	 * Convenience method to go fetch a page of messages for the current group. 'since' is null
	 * for the first page and will be updated to support pages beyond that.
	 */
	private void refresh(Boolean showProgressDialog) {
		if (showProgressDialog) {
			Resources res = getResources();
			// The dialog text ends with the lower-cased screen title.
			progressDialog = ProgressDialog.show(this, res.getString(R.string.loading), res.getString(R.string.please_wait_while_we)+ " " + ((String) title.getText()).toLowerCase());
		}
		
        int id = this.getIntent().getIntExtra("id", 0);
		
        // Each folder id maps to one Engine call that is given the same since value; an id with no
        // case sends no request.
        switch(id) {
        case R.id.inbox_messages: engine.messages(since); break;
        case R.id.inbox_direct_messages: engine.directMessages(since); break;
        case R.id.inbox_public_replies: engine.replies(since); break;
        case R.id.inbox_mentions: engine.mentions(since); break;
        case R.id.inbox_posts: engine.posts(since); break;
        case R.id.inbox_comments: engine.comments(since); break;
        case R.id.inbox_friends_updates: engine.twitterTimeline(since); break;
        case R.id.inbox_claimed_by_me: engine.claimedByMe(since); break;
        case R.id.inbox_assigned: engine.assignments(since); break;
        case R.id.inbox_completed: engine.completedByMe(since); break;
        case R.id.inbox_approvals: engine.approvals(since); break;
        case R.id.inbox_approvals_submitted_to_workgroup: engine.submittedToWorkgroup(since); break;
        case R.id.inbox_approvals_waiting_for_me: engine.waitingForMe(since); break;
        case R.id.inbox_approvals_submitted_by_me: engine.submittedByMe(since); break;
        case R.id.inbox_approvals_waiting_for_other: engine.waitingForOther(since); break;
        case R.id.inbox_sent_messages: engine.sent(since); break;
        case R.id.inbox_draft_messages: engine.drafts(since); break;
        case R.id.inbox_scheduled: engine.scheduled(since); break;
        case R.id.inbox_archive: engine.archive(since); break;
        }
	}
	
	/**
	 * Convenience method to kick off the compose activity
	 */
	private void compose() {
		Intent intent = new Intent(this, Compose.class);
		startActivity(intent);
	}
	
	
	@Override
	public void onResponseReceived(JSONObject response) {
		try {
			// Every reply first clears the progress dialog, whichever request opened it.
			if (progressDialog != null) {
				progressDialog.cancel();
				progressDialog = null;
			}
			
			if (response.has("$ERROR")) {
				Resources res = getResources();
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				
				builder.setTitle(res.getString(R.string.error_title));
				// $ERROR holds a string resource id; dismissing the alert closes this screen.
				builder.setMessage(res.getString(response.getInt("$ERROR")));
				builder.setIcon(android.R.drawable.ic_dialog_alert);
				builder.setCancelable(false);
				builder.setNegativeButton(R.string.OK, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {
						Messages.this.finish();
					}
				});
				builder.show();
			} else if (response.get("$CLASS").equals(RemoveDraftRequest.class) ) {
				// The draft was deleted: reload from the first page
				refresh();
			} else {
			
				// A MessagesRequest reply always clears debounce, even when it adds nothing, so
				// the next end-of-list scroll can request again.
				if (response.get("$CLASS").equals(MessagesRequest.class)) {
					debounce = false;
					
					// since still holds the value this request was sent with, which is how a first
					// page is told from a later one.
					if (since == null) {
						adapter.setMessages(Message.createMessageList(response));
						priorFirst = -1;
					} else {
						List<Message> msgs = adapter.getMessages();
						List<Message> newMsgs = Message.createMessageList(response);
						// A later page of exactly one message ends paging; a longer page has its
						// first element dropped before the rest are appended, so a 20-message
						// reply adds 19 rows. An empty page changes nothing.
						if (newMsgs.size() == 1) {
							hasMoreMessages = false;
							String message = String.format(getResources().getString(R.string.no_more_messages), getIntent().getStringExtra("title"));
							Toast.makeText(this, message.toLowerCase(), Toast.LENGTH_SHORT).show();
						} else if (newMsgs.size() > 0) {
							newMsgs.remove(0);
							msgs.addAll(newMsgs);
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		} catch (JSONException ex) {
			// A reply missing the keys read above is logged and otherwise ignored.
			Log.e(TAG, "JSON Exception onResponseonResponseReceived", ex);
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		
		inflater.inflate(R.menu.messages, menu);
		// Installs MenuBackgroundInflaterFactory on the activity's layout inflater after the menu
		// is inflated.
		getLayoutInflater().setFactory(new MenuBackgroundInflaterFactory(this)); 
		
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retval = true;
		
		switch (item.getItemId()) {
		case R.id.workspaces:
			{
			Intent intent = new Intent(this, Workspace.class);
			
			// CLEAR_TOP returns to an existing Workspace instance below this one, closing the
			// screens above it.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); 
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(intent);
			}
			break;
		case R.id.refresh:
			
			// Restarts from the first page with a progress dialog.
			refresh();
			break;
		case R.id.compose:
			compose();
			break;
		default:
			retval = super.onOptionsItemSelected(item);
		}
		
		return retval;
	}
	
	@Override
	public void onStart() {
	  super.onStart();
	  // Opens an analytics session while the activity is visible; onStop ends it.
	  FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}

	@Override
	public void onStop() {
	  super.onStop();
	  
	  FlurryAgent.onEndSession(this);
	}

}
