/*
 * Lists the workgroups of the current global context as rows, each with the workgroup's name and
 * up to nine channel avatar previews. The adapter keeps no list of its own: each count, item and
 * id call reads the workgroups again from the context. Tapping a row makes its workgroup the
 * current one and opens the Tabs screen with the workgroup's JSON as an extra.
 */
package com.renmelia.cotweet.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.renmelia.cotweet.R;
import com.renmelia.cotweet.Tabs;
import com.renmelia.cotweet.api.Workgroup;
import com.renmelia.cotweet.api.util.DownloadImageTask;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class WorkspaceAdapter extends BaseAdapter {
    
    private Context _context;
    private LayoutInflater inflater;
    
    /**
     * Read fresh on each call, so the adapter reflects whatever list the context holds at that
     * moment.
     */
    public List<Workgroup> getWorkgroups() {
        return com.renmelia.cotweet.api.Context.getCurrentContext().getWorkgroups();
    }
    
    public WorkspaceAdapter(Context context) {
        this._context = context;
        this.inflater = LayoutInflater.from(context);
    }
    
    public int getCount() {
        return (this.getWorkgroups() == null) ? 0 : this.getWorkgroups().size();
    }
    
    public Object getItem(int position) {
        return (this.getWorkgroups() == null) ? null : this.getWorkgroups().get(position);
    }
    
    public long getItemId(int position) {
        // Uses the workgroup's own id rather than the position.
        return ((Workgroup) this.getItem(position)).getId();
    }
    
    public View getView(int position, View view, ViewGroup parent) {
        Workgroup workgroup = (Workgroup) this.getItem(position);
        ViewHolder holder;
        
        if (view == null) {
            view = this.inflater.inflate(R.layout.cell_workgroups, null);
            
            holder = new ViewHolder();
            
            // The nine slots follow the layout's preview1 to preview9 order, which setImageAt
            // indexes into.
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
            
            holder.label = (TextView) view.findViewById(R.id.label);
            
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        
        // Set on every bind; setImageAt and the click listener both read the workgroup from here.
        holder.workgroup = workgroup;
        
        holder.label.setText(workgroup.getName());                
        
        for (int i = 0; i < 9; i++) {
            this.setImageAt(i, holder);
        }
                
        // A new listener is set on each bind. It reads the workgroup from the view's tag when
        // clicked, which is the holder filled above.
        view.setOnClickListener(new View.OnClickListener() {        
            public void onClick(View v) {
                        
                JSONObject json = ((ViewHolder) v.getTag()).workgroup.getJSONObject();
                Intent intent = new Intent(_context, Tabs.class);
                
                com.renmelia.cotweet.api.Context.getCurrentContext().setCurrentWorkgroup(((ViewHolder) v.getTag()).workgroup);
                
                intent.putExtra("workgroup", json.toString());
                _context.startActivity(intent);
            }
        });
        
        return view;
    }
    
    private void setImageAt(int index, ViewHolder holder) {
        ImageView imageView = holder.previews.get(index);
        // Slot i loads channel i's image when the workgroup has more than i channels. With four
        // channels, slots 0 to 3 load and 4 to 8 are hidden. INVISIBLE keeps each slot's space, so
        // the grid does not shift.
        if (holder.workgroup.getChannels().size() > index) {
            new DownloadImageTask(imageView, .2).execute(holder.workgroup.getChannels().get(index).getImageUrl());
            imageView.setVisibility(View.VISIBLE);
        } else { 
            imageView.setVisibility(View.INVISIBLE);
        }
    }
    
    /**
     * An inner class, so each holder is tied to the adapter instance that created it.
     */
    public class ViewHolder {
      public Workgroup       workgroup;
      public List<ImageView> previews;
      public TextView        label;
    }
}
