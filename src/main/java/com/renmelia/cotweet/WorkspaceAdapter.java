/*
 * Grid adapter that shows each workgroup from the current api Context as a cell with its name and
 * up to nine channel image previews. The list is read from the Context on every call, so counts
 * and items follow whatever it holds when the grid asks. getView reuses cells through ViewHolder,
 * rebinds all nine preview slots through setImageAt, and sets a click listener that makes the
 * cell's workgroup current and opens Tabs with its JSON.
 */
package com.renmelia.cotweet;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.renmelia.cotweet.api.Channel;
import com.renmelia.cotweet.api.Workgroup;
import com.renmelia.cotweet.api.util.DownloadImageTask;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class WorkspaceAdapter extends BaseAdapter {
    private Context _context;
    private LayoutInflater inflater;
    
    /**
     * Not cached: each call asks the Context again.
     */
    public List<Workgroup> getWorkgroups() {
    	return com.renmelia.cotweet.api.Context.getCurrentContext().getWorkgroups();
    }
    
    public WorkspaceAdapter(Context context) {
        _context = context;
        inflater = LayoutInflater.from(context);
    }

    public int getCount() {
        // A null workgroup list gives an empty grid.
        return getWorkgroups() == null ? 0 : getWorkgroups().size();
    }

    public Object getItem(int pos) {
        return getWorkgroups() == null ? null : getWorkgroups().get(pos);
    }

    public long getItemId(int pos) {
        return ((Workgroup) getItem(pos)).getId();
    }

    public View getView(int pos, View view, ViewGroup parent) {
        Workgroup workgroup = (Workgroup) getItem(pos);
        ViewHolder holder;
        
        // A new cell is inflated only when no recycled view is given; its holder keeps preview1 to
        // preview9 in order, so list index i is slot i+1.
        if (view == null) {

        	view = inflater.inflate(R.layout.cell_workgroups, null);
        	
        	holder = new ViewHolder();
        	holder.previews = new ArrayList<ImageView>(9);
        	holder.previews.add((ImageView) view.findViewById(R.id.preview1));
        	holder.previews.add((ImageView) view.findViewById(R.id.preview2));
        	holder.previews.add((ImageView) view.findViewById(R.id.preview3));
        	holder.previews.add((ImageView) view.findViewById(R.id.preview4));
        	holder.previews.add((ImageView) view.findViewById(R.id.preview5));
        	holder.previews.add((ImageView) view.findViewById(R.id.preview6));
        	holder.previews.add((ImageView) view.findViewById(R.id.preview7));
        	holder.previews.add((ImageView) view.findViewById(R.id.preview8));
        	holder.previews.add((ImageView) view.findViewById(R.id.preview9));
        	
        	holder.label = ((TextView) view.findViewById(R.id.label));
        	
        	view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        
        holder.workgroup = workgroup;
        
        holder.label.setText(workgroup.getName());        

    	// Binds all nine slots on every call. A workgroup with 3 channels fills slots 0 to 2 and
    	// hides 3 to 8; channels past the ninth are never shown.
    	for (int i = 0; i < 9; i++) {
    		setImageAt(i, holder);
    	}

        // Reads the workgroup from the view's holder at click time, so a recycled cell opens the
        // workgroup it now shows. It is made current before Tabs starts.
        view.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				JSONObject json = ((ViewHolder) v.getTag()).workgroup.getJSONObject();
				
				Intent intent = new Intent(WorkspaceAdapter.this._context, Tabs.class);
				com.renmelia.cotweet.api.Context.getCurrentContext().setCurrentWorkgroup(((ViewHolder) v.getTag()).workgroup);
				intent.putExtra("workgroup", json.toString());
				
				_context.startActivity(intent);
			}
        });
        
        return view;
    }
    
    private void setImageAt(int index, ViewHolder holder) {
    	final ImageView view = holder.previews.get(index);
    	
    	// Slots past the channel count are INVISIBLE rather than GONE, so the cell keeps its
    	// layout. Each visible slot starts a new download on every bind. The slot is tagged with
    	// the channel it now shows (none when hidden), so a download started for an earlier bind
    	// of a reused cell is dropped when it lands.
    	if (holder.workgroup.getChannels().size() > index) { 
    		final Channel channel = holder.workgroup.getChannels().get(index);
    		view.setTag(channel);
        	new DownloadImageTask(view, 0.2) {
        		@Override
        		protected void onPostExecute(Bitmap result) {
        			if (view.getTag() == channel)
        				super.onPostExecute(result);
        		}
        	}.execute(channel.getImageUrl());
	    	view.setVisibility(View.VISIBLE);
    	} else {
    		view.setTag(null);
    		view.setVisibility(View.INVISIBLE);
    	}
    }
    
    /**
     * Per-cell views plus the workgroup bound to the cell, which the click listener and setImageAt
     * read.
     */
    public class ViewHolder {
    	public List<ImageView> previews;
    	public Workgroup workgroup;
    	public TextView label;
    }
}
