/*
 * Runs the workgroup's main screen: a strip of tab images above a frame that stacks one page per
 * tab (inbox rows, search, lists and tags). Choosing a tab stores its index, fills the status
 * button, asks the Engine for that tab's data and shows the page with the same index as the tapped
 * tab. The Engine answers through onResponseReceived, which picks a branch from the response's
 * "$CLASS" and fills the saved-search adapter, rebuilds the lists page or fills the tags adapter.
 * Rows, search input and list items open other activities and hand them JSON strings or ids as
 * intent extras. The workgroup arrives as a JSON string extra and is replaced from the shared
 * Context after a channel is picked.
 */
package com.renmelia.cotweet;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewGroup.MarginLayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renmelia.cotweet.adapters.ListsAdapter;
import com.renmelia.cotweet.adapters.SearchListAdapter;
import com.renmelia.cotweet.adapters.TagsAdapter;
import com.renmelia.cotweet.api.Channel;
import com.renmelia.cotweet.api.Context;
import com.renmelia.cotweet.api.Engine;
import com.renmelia.cotweet.api.EngineListener;
import com.renmelia.cotweet.api.Workgroup;
import com.renmelia.cotweet.api.requests.FilterCountsRequest;
import com.renmelia.cotweet.api.requests.ListsRequest;
import com.renmelia.cotweet.api.requests.SavedSearchesRequest;
import com.renmelia.cotweet.api.requests.SearchRequest;
import com.renmelia.cotweet.api.requests.TagsRequest;
import com.renmelia.cotweet.api.util.AppHelper;
import com.renmelia.cotweet.api.util.MenuBackgroundInflaterFactory;
import com.flurry.android.FlurryAgent;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements EngineListener so the Engine built in onCreate can call onResponseReceived with each
 * request's reply.
 */
public class Tabs extends Activity implements EngineListener {
	
	/**
	 * Built in onCreate with this activity as its listener; refresh issues the tab requests
	 * through it.
	 */
	private Engine engine = null;
	/**
	 * Parsed from the "workgroup" extra; it gives the button label and which rows show when no
	 * channel is chosen.
	 */
	private Workgroup workgroup = null;

	/**
	 * Reassigned for every non-empty group in the lists response, so after a rebuild it holds the
	 * last group's adapter.
	 */
	private ListsAdapter listsAdapter;
	private SearchListAdapter searchListAdapter;
	private TagsAdapter tagsAdapter;
	private Button workgroupButton;
	/**
	 * Index into both the tab strip's children and the tabcontent frame's children; onResume
	 * reapplies it, so the same tab comes back after a pause.
	 */
	private int selectedTabIndex = 0;
	/**
	 * Sent as the "mode" extra when a typed search is submitted; the two toggle buttons change it.
	 */
	private int searchMode = SearchRequest.FOR_TWITTER;
	private TextView searchText;
	/**
	 * Request code for the Channels picker; onActivityResult matches it to take the chosen
	 * workgroup.
	 */
	private static final int PICK_CHANNEL_REQUEST = 2134;

	ImageView twitterButton;
	ImageView facebookButton; 
	
	private static final int SHOW_SETTINGS = 3131;


	// Progress Dialog
	private ProgressDialog progressDialog;

	/**
	 * Each branch compares "$CLASS" with a Class object, so a reply is handled only when its
	 * "$CLASS" value equals that request class. A JSONException is printed and leaves the views as
	 * they were.
	 */
	@Override
	public void onResponseReceived(JSONObject response) {
		Resources res = getResources();
		
		// The dialog is cancelled before parsing, so it also closes when the reply fails to parse.
		if (progressDialog != null) progressDialog.cancel();

		try {
			if (response.get("$CLASS").equals(SavedSearchesRequest.class)) {
				searchListAdapter.setItems(response.getJSONArray("data"));

			} else if (response.get("$CLASS").equals(ListsRequest.class)) {
				LinearLayout lists = (LinearLayout)findViewById(R.id.lists_list);
				// Old groups are cleared first; without this each refresh of the lists tab would
				// append a second copy of every group.
				lists.removeAllViews();

				JSONObject data = response.getJSONObject("data");
				
				// Loop over the keys; each non-empty group gets a title and its own list. With no
				// keys names() is null, so the count comes from the object itself.
				for (int i=0; i < data.length(); i++) {
					String key = data.names().getString(i);
					JSONArray group = data.getJSONArray(key);
					
					// Empty groups are skipped, so no title appears without rows under it.
					if (group.length() > 0) {
						TextView title = new TextView(this);
						title.setLayoutParams(new LayoutParams(
								LayoutParams.WRAP_CONTENT, 
								LayoutParams.WRAP_CONTENT)
								);
						title.setText(key);
						title.setTextColor(res.getColor(R.color.textDarkGreyBlueHint));
						title.setTextSize(16);
						title.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
						// Padding is in pixels, while the text size above is in scaled pixels.
						title.setPadding(12, 0, 12, 6);
						lists.addView(title);
						
						ListView list = new ListView(this);
					    MarginLayoutParams layoutParams = new ViewGroup.MarginLayoutParams( LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT ) ;
					    list.setLayoutParams( layoutParams );
					    
						// Every group gets its own adapter over its own array, so the rows of one
						// group never mix with another's.
						listsAdapter = new ListsAdapter(this, data.getJSONArray(key));
						list.setAdapter(listsAdapter);
						list.setOnItemClickListener(new OnItemClickListener() {
							@Override
							public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
								Intent intent = new Intent(Tabs.this, ListResults.class);
								// The item comes from the adapter of the list that was tapped, so
								// the right group's object is sent as the "data" string to
								// ListResults.
								intent.putExtra("data", ((JSONObject)parent.getAdapter().getItem(position)).toString());
								startActivity(intent);
							}
						});
						
						lists.addView(list);
					}
				}
				
				
			} else if (response.get("$CLASS").equals(TagsRequest.class)) {
				tagsAdapter.setItems(response.getJSONArray("data"));
			} else if (response.get("$CLASS").equals(FilterCountsRequest.class)) {
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}	

	/**
	 * With no channel chosen, rows show for each network the workgroup has. With a channel, only
	 * that network's rows show. For a Facebook channel, posts and comments are visible and direct
	 * messages, replies and mentions are gone.
	 */
	public void updateUIForCurrentChannel() {
		RelativeLayout direct = (RelativeLayout)findViewById(R.id.inbox_direct_messages);
		RelativeLayout replies = (RelativeLayout)findViewById(R.id.inbox_public_replies);
		RelativeLayout mentions = (RelativeLayout)findViewById(R.id.inbox_mentions);
		RelativeLayout posts = (RelativeLayout)findViewById(R.id.inbox_posts);
		RelativeLayout comments = (RelativeLayout)findViewById(R.id.inbox_comments);

		int facebookVisibility;
		int twitterVisibility;
		
		if (Context.getCurrentContext().getCurrentChannel() == null) {
			facebookVisibility = workgroup.hasFacebookChannel() ? View.VISIBLE : View.GONE;
			twitterVisibility = workgroup.hasTwitterChannel() ? View.VISIBLE : View.GONE;
		} else {
			Channel channel = Context.getCurrentContext().getCurrentChannel();
			if (channel.isFacebook()) {
				facebookVisibility = View.VISIBLE;
				twitterVisibility = View.GONE;
			} else {
				facebookVisibility = View.GONE;
				twitterVisibility = View.VISIBLE;
			}
		}
		
		direct.setVisibility(twitterVisibility);
		replies.setVisibility(twitterVisibility);
		mentions.setVisibility(twitterVisibility);
		posts.setVisibility(facebookVisibility);
		comments.setVisibility(facebookVisibility);
	}
		
	private void compose() {
		Intent intent = new Intent(this, Compose.class);
		startActivity(intent);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tabs);
		
 		try {
			// The workgroup travels as a JSON string; if it cannot be parsed, the exception is
			// printed and workgroup keeps its earlier value.
			workgroup = new Workgroup(new JSONObject(getIntent().getStringExtra("workgroup")));
		} catch (JSONException e) {
			e.printStackTrace();
		}

		workgroupButton = (Button)findViewById(R.id.inbox_workgroup_button);
		workgroupButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Tabs.this, Channels.class);
				// Started for a result; the pick comes back in onActivityResult under
				// PICK_CHANNEL_REQUEST.
				intent.putExtra("workgroup", workgroup.getJSONObject().toString());
				startActivityForResult(intent, PICK_CHANNEL_REQUEST);
			}
		});
		
		// Hide the approval rows when the organization has no approval workflow.
		if (!Context.getCurrentContext().getOrgHasApprovalWorkflow()){
			RelativeLayout approvals = (RelativeLayout)findViewById(R.id.inbox_approvals);
			RelativeLayout approvals_submitted_to_workgroup = (RelativeLayout)findViewById(R.id.inbox_approvals_submitted_to_workgroup);
			RelativeLayout approvals_waiting_for_me = (RelativeLayout)findViewById(R.id.inbox_approvals_waiting_for_me);
			RelativeLayout approvals_submitted_by_me = (RelativeLayout)findViewById(R.id.inbox_approvals_submitted_by_me);
			RelativeLayout approvals_waiting_for_other = (RelativeLayout)findViewById(R.id.inbox_approvals_waiting_for_other);
			approvals.setVisibility(View.GONE);
			approvals_submitted_to_workgroup.setVisibility(View.GONE);
			approvals_waiting_for_me.setVisibility(View.GONE);
			approvals_submitted_by_me.setVisibility(View.GONE);
			approvals_waiting_for_other.setVisibility(View.GONE);
		}

		// Created before any tab is selected, because onResume calls refresh, which sends requests
		// through this engine.
		engine = new Engine(this);

		// Setup tab controls.
		final LinearLayout tabs = (LinearLayout)this.findViewById(R.id.tabs);
		// The child index of the clicked tab selects both the tab image and the page; a click that
		// matches no child changes nothing.
		OnClickListener tabListener = new OnClickListener() {
			public void onClick(View view) {
				// Switch the tab titles.
				for (int i=0; i<tabs.getChildCount(); i++) {
					if (view  == tabs.getChildAt(i)) {
						setSelectedTabIndex(i);
						break;
					}
				}
			}
		};

		for (int i=0; i<tabs.getChildCount(); i++) {
			// Every child of the strip is cast to ImageView, and setSelectedTabIndex relies on the
			// same thing.
			ImageView tab = (ImageView)tabs.getChildAt(i);
			tab.setOnClickListener(tabListener);
		}
		
		// Setup inbox page.
		
		OnClickListener settingsListener = new OnClickListener() {
			public void onClick(View view) {
				Intent intent = new Intent(Tabs.this, Settings.class);
				startActivity(intent);
			}
		};

		OnClickListener composeListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Tabs.this, Compose.class);
				startActivity(intent);
			}
		};
		
		ImageView settingsButton = (ImageView)this.findViewById(R.id.inbox_settings_button);
		settingsButton.setOnClickListener(settingsListener);
				
		// Search, Lists and Tags Tab: Setup compose buttons.
		((ImageView)this.findViewById(R.id.search_settings_button)).setOnClickListener(composeListener);
		((ImageView)this.findViewById(R.id.lists_settings_button)).setOnClickListener(composeListener);
		((ImageView)this.findViewById(R.id.tags_settings_button)).setOnClickListener(composeListener);
		
		// Setup tappable state for rows.		
		ViewGroup sections = (ViewGroup)this.findViewById(R.id.inbox_sections); 
		// Each child of inbox_sections must be a ViewGroup whose first child is a TextView, since
		// the click handler reads the title from it.
		for (int i=0; i<sections.getChildCount(); i++) {
			final ViewGroup row = (ViewGroup)sections.getChildAt(i);
			
			row.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(final View v) {
					// The row is highlighted at once; setSelected picks the background from the
					// row's id.
					setSelected(v, true);
					ViewGroup vg = (ViewGroup)v;

					Intent intent = new Intent(Tabs.this, Messages.class);
					// The row's view id tells Messages which section to open, and the first
					// child's text becomes its title.
					intent.putExtra("id", v.getId());
					intent.putExtra("title", ((TextView)vg.getChildAt(0)).getText().toString());  
					startActivity(intent);

					// After 1000 ms the normal background is restored, so the row does not stay
					// highlighted when the user comes back.
					v.postDelayed(new Runnable() {
						@Override
						public void run() {
							setSelected(v, false);
						}
					}, 1000);
				}
			});
		}
 
		// Saved searches tab.
		searchText = (TextView)findViewById(R.id.search);

		searchText.setOnKeyListener(new OnKeyListener() {
			public boolean onKey(View view, int keyCode, KeyEvent event) {
				// Only the key-down of Enter starts a search, so one press opens one screen;
				// returning true consumes it and other keys fall through with false.
				if ((event.getAction() == KeyEvent.ACTION_DOWN)
						&&  (keyCode == KeyEvent.KEYCODE_ENTER)) {
					hideKeyboard();

					Intent intent = new Intent(Tabs.this, SavedSearchList.class);
					intent.putExtra("mode", searchMode);
					// The query is sent as typed, together with the current search mode.
					intent.putExtra("query", ((EditText)view).getText().toString());  
					startActivity(intent);
					return true;
				}
				
				return false;
			}
		});
	
		ImageView searchCancelButton = (ImageView)findViewById(R.id.search_cancel_button);
		searchCancelButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// Clearing the field leaves the search mode as it is.
				searchText.setText("");
				hideKeyboard();
			}
		});
 
		twitterButton = (ImageView)findViewById(R.id.twitter_button);
		twitterButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				setSearchMode(SearchRequest.FOR_TWITTER);
			}
		});
		
		facebookButton = (ImageView)findViewById(R.id.facebook_button);
		facebookButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				setSearchMode(SearchRequest.FOR_FACEBOOK);
			}
		});
		
		searchListAdapter = new SearchListAdapter(this);
		ListView searchList = (ListView)findViewById(R.id.searches_list);
		searchList.setAdapter(searchListAdapter);
		
		searchList.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The saved search comes from the row's ViewHolder tag, not from the adapter, and
				// is sent as a JSON string.
				JSONObject savedSearch = ((SearchListAdapter.ViewHolder)view.getTag()).data;
				Intent intent = new Intent(Tabs.this, SavedSearchList.class);
				intent.putExtra("saved_search", savedSearch.toString());  
				startActivity(intent);
			}
		});
		

		// tags tab
		tagsAdapter = new TagsAdapter(this);
		ListView tagsList = (ListView)findViewById(R.id.tags_list);
		tagsList.setAdapter(tagsAdapter);
		
		tagsList.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The tag object goes to TagList as the "data" string, where its "id" and "name"
				// are read.
				JSONObject tag = (JSONObject)parent.getAdapter().getItem(position);
				Intent intent = new Intent(Tabs.this, TagList.class);
				intent.putExtra("data", tag.toString());
				startActivity(intent);
			}
		});

	}

	/**
	 * onResume follows onCreate, so this is also the first load; on every later return it reloads
	 * the tab and reapplies channel visibility, for example after a channel is picked.
	 */
	@Override
	public void onResume() {
		super.onResume();
		setSelectedTabIndex(selectedTabIndex);
	}
	
	/**
	 * Tabs 0 and 1 both ask for saved searches, 2 for lists and 3 for tags; any other index sends
	 * no request. The button label and row visibility are updated each time.
	 */
	private void refresh() {
		if (Context.getCurrentContext().getCurrentChannel() != null) {
			workgroupButton.setText(Context.getCurrentContext().getCurrentChannel().getUsername());	
		} else {
			workgroupButton.setText(workgroup.getName());
		}

		//refresh the data for the tab we're showing
		switch (getSelectedTabIndex()) {
		case 0:
		case 1:
			engine.savedSearches();
			break;
		case 2:
			engine.lists();
			break;
		case 3: 
			engine.tags();
			break;
		}

		updateUIForCurrentChannel();
	}
	
	/**
	 * Any mode other than FOR_FACEBOOK shows Twitter as on and Facebook as off.
	 */
	private void setSearchMode(int searchMode) {
		this.searchMode = searchMode;
		
		twitterButton.setImageResource(searchMode == SearchRequest.FOR_FACEBOOK ? R.drawable.toggle_button_twitter_off : R.drawable.toggle_button_twitter_on);
		facebookButton.setImageResource(searchMode == SearchRequest.FOR_FACEBOOK ? R.drawable.toggle_button_facebook_on : R.drawable.toggle_button_facebook_off);
	}
	

	// Set a row's background for its position in the table and its selection state.
	private void setSelected(View v, Boolean selected) {
		// Rows are matched by id; any row not named here gets the middle background, so a new row
		// at the top or bottom of a group needs its id added.
		if (v.getId() == R.id.inbox_archive)
			v.setBackgroundResource(selected ? R.drawable.inbox_table_single_selected : R.drawable.inbox_table_single);
		else if (v.getId() == R.id.inbox_friends_updates || v.getId() == R.id.inbox_scheduled || v.getId() == R.id.inbox_completed || v.getId() == R.id.inbox_approvals_waiting_for_other)
			v.setBackgroundResource(selected ? R.drawable.inbox_table_bottom_selected : R.drawable.inbox_table_bottom);
		else if (v.getId() == R.id.inbox_messages || v.getId() == R.id.inbox_sent_messages || v.getId() == R.id.inbox_claimed_by_me || v.getId() == R.id.inbox_approvals)
			v.setBackgroundResource(selected ? R.drawable.inbox_table_top_selected : R.drawable.inbox_table_top);
		else
			v.setBackgroundResource(selected ? R.drawable.inbox_table_middle_selected : R.drawable.inbox_table_middle);
	}
	
	private int getSelectedTabIndex() {
		return selectedTabIndex;
	}
	
	/**
	 * The index is stored before refresh, because refresh reads it through getSelectedTabIndex to
	 * choose the request.
	 */
	private void setSelectedTabIndex(int index) {
		selectedTabIndex = index;

		hideKeyboard();
		refresh();
		
		FrameLayout frame = (FrameLayout)findViewById(R.id.tabcontent);
		
		LinearLayout tabs = (LinearLayout)this.findViewById(R.id.tabs);
		for (int i=0; i<tabs.getChildCount(); i++) {
			ImageView tab = (ImageView)tabs.getChildAt(i);
			Resources res = getResources();
			String name = res.getResourceEntryName(tab.getId());
			// Page i of the frame pairs with tab i, so the frame needs at least as many children
			// as the strip.
			ViewGroup page = (ViewGroup)frame.getChildAt(i);
			if (i == index) {
				name += "_on";
				page.setVisibility(View.VISIBLE);
			} else {
				name += "_off";
				// INVISIBLE rather than GONE keeps hidden pages in the layout while they stay
				// stacked in the FrameLayout.
				page.setVisibility(View.INVISIBLE);
			}
			// For a tab whose id entry name is n, the drawable n_on or n_off is looked up by name
			// in this package.
			int resourceId = res.getIdentifier(name, "drawable", "com.renmelia.cotweet");
			tab.setImageResource(resourceId);
		}

	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.tabs, menu);
		
		// Use a custom inflater factory so the options menu gets its custom background.
		LayoutInflater layoutInflater = this.getLayoutInflater();
		layoutInflater.setFactory( new MenuBackgroundInflaterFactory(this));

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	    case R.id.workspaces:
			// finish closes this screen and returns to the activity below it.
			finish();
	        return true;
	    case R.id.refresh:
	    	refresh();
	    	return true;
	    case R.id.compose:
	    	compose();
	    	return true;
	    default:
	        return super.onOptionsItemSelected(item);
	    }
	}

	/**
	 * On a successful pick the workgroup is reloaded from Context and saved as the default for the
	 * current username. onResume runs after this, so the label and rows update then.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case PICK_CHANNEL_REQUEST:
			if (resultCode == RESULT_OK) {
				workgroup = Context.getCurrentContext().getCurrentWorkgroup();
				
				String username = Context.getCurrentContext().getUsername();
				AppHelper.saveDefaultWorkgroup(this, Context.getCurrentContext().getCurrentWorkgroup(), username);
			}

			break;
		case SHOW_SETTINGS:
			break;
		}
	}

    /**
     * Works only while some view has focus, because the window token comes from that focused view.
     */
    private void hideKeyboard() {
    	if (getCurrentFocus() != null) {
    		InputMethodManager inputManager = (InputMethodManager)  getSystemService(android.content.Context.INPUT_METHOD_SERVICE); 
    		inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),  InputMethodManager.HIDE_NOT_ALWAYS);
    	}
    }
    
	@Override
	public void onStart()
	{
		super.onStart();
		// The analytics session starts in onStart and ends in onStop, so it spans each time the
		// screen is visible.
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}
	
	@Override
	public void onStop()
	{
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

    
}
