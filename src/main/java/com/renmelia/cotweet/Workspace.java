/*
 * Home screen that shows the user's workgroups in a grid built by WorkspaceAdapter and offers
 * sign-out and settings. The buttons and the options menu both call the same two private methods,
 * so either route behaves the same.
 */
package com.renmelia.cotweet;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;

import com.renmelia.cotweet.api.Engine;
import com.renmelia.cotweet.api.util.MenuBackgroundInflaterFactory;
import com.flurry.android.FlurryAgent;

public class Workspace extends Activity {
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.workspace);
        
        GridView gridView = (GridView) findViewById(R.id.workspaces);
        gridView.setAdapter(new com.renmelia.cotweet.adapters.WorkspaceAdapter(this));
        
        Button signout = (Button) findViewById(R.id.workspace_signout);
    	signout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				signout();
			}
    	});
    	
    	Button settings = (Button) findViewById(R.id.settings_button);
    	settings.setOnClickListener(new View.OnClickListener() {
    		public void onClick(View v) {
    			settings();
    		}
    	});
    }
    
    /**
     * Ends the engine session and drops the stored username and password. It then finishes this
     * screen and, as Settings does, returns to Messages with the FINISHED extra, clearing the
     * activities above it, so Messages opens Login and Back returns to no signed-out screen.
     */
    private void signout() {
    	Engine engine = new Engine();
		engine.signout();
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = prefs.edit();
		editor.remove("cotweetUsername");
		editor.remove("cotweetPassword");
		// commit() writes synchronously, so the credentials are gone before Messages starts.
		editor.commit();
		
		finish();
		
		Intent intent = new Intent(this, Messages.class);
		intent.putExtra("FINISHED", true);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }
    
    private void settings() {
		Intent intent = new Intent(this, Settings.class);
		startActivity(intent);
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	getMenuInflater().inflate(R.menu.workspace, menu);
    	// The MenuBackgroundInflaterFactory is set on this activity's layout inflater each time
    	// the menu is built.
    	getLayoutInflater().setFactory(new MenuBackgroundInflaterFactory(this));
    	return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	// Handled items return true; any other id goes to the default handling.
    	switch (item.getItemId()) {
    	case R.id.signout:
    		signout();
    		break;
    	case R.id.settings:
    		settings();
    		break;
    	default:
    		return super.onOptionsItemSelected(item);
    	}
    	return true;
    }
    
    @Override
	public void onStart() {
		super.onStart();
		// Pairs with onStop so an analytics session spans the time the screen is visible.
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}
    @Override
	public void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
    
    
}
