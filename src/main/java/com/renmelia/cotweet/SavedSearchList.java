/*
 * Runs a search and lists the matching messages. The search comes either from a saved search
 * passed as JSON in the "saved_search" extra or from a plain query in the "query" extra; with
 * neither, the activity closes at once. Replies for searches, saves and deletes all arrive through
 * onResponseReceived, which tells them apart by the "$CLASS" field. Paging uses shared state:
 * scrolling to the end bumps page, recomputes maxID and calls refresh again. Later pages are
 * appended, while the first page replaces the list. The menu's refresh resets both cursors to the
 * first page.
 */
package com.renmelia.cotweet;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.renmelia.cotweet.adapters.MessagesAdapter;
import com.renmelia.cotweet.api.Context;
import com.renmelia.cotweet.api.Engine;
import com.renmelia.cotweet.api.EngineListener;
import com.renmelia.cotweet.api.Message;
import com.renmelia.cotweet.api.requests.AddSavedSearchRequest;
import com.renmelia.cotweet.api.requests.RemoveSavedSearchRequest;
import com.renmelia.cotweet.api.requests.SearchRequest;
import com.renmelia.cotweet.api.util.MenuBackgroundInflaterFactory;
import com.flurry.android.FlurryAgent;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SavedSearchList extends Activity implements EngineListener {
	private Engine engine;
	/**
	 * Either SearchRequest.FOR_TWITTER or SearchRequest.FOR_FACEBOOK; refresh uses it to pick the
	 * request form.
	 */
	private int searchMode;
	private String query;
	/**
	 * Id of the saved search that delete removes; stays 0 for a plain query.
	 */
	private long savedSearchId = 0;
	private MessagesAdapter adapter;
	/**
	 * True when started from a plain query; onCreateOptionsMenu uses it to pick which menu to
	 * inflate.
	 */
	private Boolean isNew = true;
	private ProgressDialog progressDialog;

	/**
	 * Page number sent for Facebook searches; for both sources, a value above 1 makes the reply be
	 * appended rather than replace the list.
	 */
	private int page = 1;
	/**
	 * Twitter paging cursor, recomputed from the adapter before each later Twitter page. 0 asks
	 * for the first page.
	 */
	private long maxID = 0;
	/**
	 * The first visible row when the last page was asked for. onScroll fires repeatedly while the
	 * last row stays visible; remembering it asks for the next page only once per position. A
	 * first page sets it back to -1, as its end may sit where an earlier page's did.
	 */
	private int priorFirst = -1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.saved_search_list);

		//////////////////////
		// Set up the general crap
		TextView title = (TextView) findViewById(R.id.title);
		Button deleteButton = (Button) findViewById(R.id.delete_button);
		deleteButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				delete();
			}
		});
		Button saveButton = (Button) findViewById(R.id.save_button);
		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				save();
			}
		});

		Button backButton = (Button) findViewById(R.id.back_button);
		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		//////////////////////
		// Pull values in
		String intentSavedSearch = this.getIntent().getStringExtra("saved_search");
		// Defaults to Twitter. A saved search overrides it from its "medium" field.
		searchMode = this.getIntent().getIntExtra("mode", SearchRequest.FOR_TWITTER);
		// Without a saved search, fall back to a plain query; the save button shows and the delete
		// button hides.
		if (intentSavedSearch == null) {
			intentSavedSearch = this.getIntent().getStringExtra("query");
			if (intentSavedSearch == null) {
				// Neither extra is present; return so that nothing below runs.
				finish();
				return;
			}
			
			query = intentSavedSearch;
			title.setText(query);
			deleteButton.setVisibility(View.INVISIBLE);
			saveButton.setVisibility(View.VISIBLE);
			isNew = true;
		} else {
			isNew = false;
			try {
				JSONObject savedSearchJSON = new JSONObject(intentSavedSearch);
				query = savedSearchJSON.getString("text");
				// Any medium other than "facebook" maps to Twitter.
				searchMode = savedSearchJSON
						.getString("medium")
						.equals("facebook") ? SearchRequest.FOR_FACEBOOK : SearchRequest.FOR_TWITTER;
				// A parse failure stops at the failing field; the fields set before it keep their
				// new values, e.g. a missing "id" leaves savedSearchId at 0.
				savedSearchId = savedSearchJSON.getLong("id");
				title.setText(savedSearchJSON.getString("name"));
				deleteButton.setVisibility(View.VISIBLE);
				saveButton.setVisibility(View.INVISIBLE);
			} catch (JSONException e) {
				// Keep going.
			}
		}
		
		//////////////////////
		// Set up the list
		ListView list = (ListView) findViewById(R.id.message_list);
		adapter = new MessagesAdapter(this);
		list.setAdapter(adapter);

		///////////////////////
		// When the user clicks on an item, we need to show them the details.
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos,
					long id) {
				// Open it up
				Intent myIntent = new Intent(SavedSearchList.this,
						MessageDetails.class);
				// Only the row position and a flag go in the intent, not the message itself.
				myIntent.putExtra("position", pos);
				myIntent.putExtra("saved_search", true);
				startActivity(myIntent);
			}
		});

		///////////////////////////////
		// Add a scroll listener for paging
		list.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// Pages only when the list is longer than the screen and its last row is visible.
				// E.g. total 20, visible 8: first 12 gives 12+8=20 and asks for more, while first
				// 11 does not. A list that fits on screen never pages.
				if (visibleItemCount < totalItemCount
						&& (firstVisibleItem + visibleItemCount) == totalItemCount) {
					if (firstVisibleItem != priorFirst) {
						priorFirst = firstVisibleItem;
						onLastListItemDisplayed(totalItemCount,
								visibleItemCount);
					}
				}
			}
		});

		Resources res = getResources();
		// The message is formatted with the source name and the query.
		progressDialog = ProgressDialog
				.show(this, res
						.getString(R.string.searching),
						String.format(res
								.getString(R.string.searching_message), searchMode == SearchRequest.FOR_FACEBOOK ? "Facebook":"Twitter",query));

		
		engine = new Engine(this);
		// The first request goes out with page 1 and maxID 0.
		refresh();
	}

	public void onResponseReceived(JSONObject result) {
		try {
			// "$CLASS" holds the request class that produced this reply, compared here by equals.
			if (result.get("$CLASS").equals(SearchRequest.class)) {
				// Later pages add to the adapter's current list and notify it. The first page
				// replaces the list, clears priorFirst and closes the dialog.
				if(page > 1){
					List<Message> currentMessages = adapter
							.getMessages();
					currentMessages.addAll(Message
							.createMessageList(result));

					adapter.notifyDataSetChanged();
				}else{
					adapter.setMessages(Message
							.createMessageList(result));
					priorFirst = -1;
					
					progressDialog.cancel();
				}

			} else if (result.get("$CLASS").equals(RemoveSavedSearchRequest.class)) {
				Toast.makeText(this, R.string.deleted, 2000).show();
				// Once the server confirms the delete, the screen closes.
				finish();
			} else if (result.get("$CLASS").equals(AddSavedSearchRequest.class)) {
				// A save only shows a toast; isNew, the buttons and the menu stay as they were.
				Toast.makeText(this, R.string.saved, 2000).show();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Called once per new end position from onScroll; both arguments are unused here.
	 */
	private void onLastListItemDisplayed(int totalItemCount,
			int visibleItemCount) {
		// Get new messages
		page++;

		Resources res = getResources();
		// The format gets the "messages" string, and the result is lower-cased for the toast.
		String loadingMore = String.format(res
				.getString(R.string.loading_additional_messages), res
				.getString(R.string.messages));
		android.widget.Toast.makeText(this, loadingMore.toLowerCase(), Toast.LENGTH_SHORT).show();
		// The next Twitter page asks for ids below the last row's: a last id of 5000 gives maxID
		// 4999. An empty adapter leaves maxID unchanged.
		if (adapter.getCount() > 0)
			maxID = adapter.getItemId(adapter.getCount() - 1) - 1;
		refresh();
	}

	/**
	 * Facebook searches page by number. Twitter searches send the id of the current Context's
	 * default Twitter channel plus maxID, and page then only decides append versus replace.
	 */
	private void refresh() {
		if (searchMode == SearchRequest.FOR_FACEBOOK) {
			engine.search(searchMode, query, page);
		} else {
			engine.search(searchMode, query, Long.toString(Context
					.getCurrentContext().getDefaultTwitterChannel().getId()),
					maxID);
		}
	}
	
	private void delete() {
		// The query is sent along with the id; the reply closes the activity.
		engine.removeSavedSearch(savedSearchId, query);
	}

	private void save() {
		engine.addSavedSearch(query, searchMode);
	}

	 @Override
	    public boolean onCreateOptionsMenu(Menu menu) {
	        MenuInflater inflater = getMenuInflater();
	        if (isNew) {
	            inflater.inflate(R.menu.saved_search_list_new, menu);
	        }
	        else {
	            inflater.inflate(R.menu.saved_search_list, menu);
	        }
	        // The factory set on the layout inflater handles how the menu's views are inflated.
	        getLayoutInflater().setFactory(new MenuBackgroundInflaterFactory(this));
	        return true;
	    }

	    @Override
	    public boolean onOptionsItemSelected(MenuItem item) {
	    	boolean returnVal = true;
	        switch (item.getItemId()) {
	            case R.id.refresh:
	            	// Refresh reloads the first page: page 1 and no maxID
	            	page = 1;
	            	maxID = 0;
	            	refresh();
	            	break;
	            case R.id.save:
	            	save();
	            	break;
	            case R.id.delete:
	            	delete();
	            	break;
	            case R.id.workspaces:
	            	Intent intent = new Intent(this, Workspace.class);
	            	// Brings an existing Workspace to the front, clearing the activities above it,
	            	// with no transition animation.
	            	intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	            	intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
	                startActivity(intent);
	                break;
	            default:
	                // Items not handled here go to the base class, whose result is returned.
	                returnVal = super.onOptionsItemSelected(item);
	        }    
	        return returnVal;             
	    }
	    
	    @Override
		public void onStart() {
			super.onStart();
		    FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
		}
		
		@Override
		public void onStop() {
			super.onStop();
			FlurryAgent.onEndSession(this);
		}
}
