/*
 * Binds a JSON array of metadata entries to list rows that show a value and, when there is one, a
 * name. setItems replaces the array and redraws, and a null array counts as empty. getView reuses
 * rows through a tagged ViewHolder, fills in the texts, and picks a rounded background from the
 * row's place in the list and from whether the row has a name.
 */
package com.renmelia.cotweet.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.renmelia.cotweet.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MetadataAdapter extends BaseAdapter {
    
    private Context      context;
    /**
     * Null until setItems is called; getCount then reports 0, so no row is drawn before there is
     * data.
     */
    private JSONArray items;
    private LayoutInflater inflater;
    
    public static class ViewHolder {
        public TextView        name;
        public TextView        value;
        public JSONObject       data;
    }
    
    public JSONArray getItems() {
        return this.items;
    }
    
    public void setItems(JSONArray value) {
        this.items = value;
        notifyDataSetChanged();
    }
    
    public MetadataAdapter(Context context) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
    }
    
    public int getCount() {
        return (this.items == null) ? 0 : this.items.length();
    }
    
    public Object getItem(int position) {
        Object item = null;
        if (this.items != null) {
            try {
                // An index out of range raises JSONException, which is swallowed, so null is
                // returned.
                item = this.items.get(position);
            } catch (JSONException e) { }
        }
        return item;
    }
    
    public long getItemId(int position) {
        // Entries carry no id of their own here, so the position serves as the id.
        return position;
    }
    
    public View getView(int position, View view, ViewGroup parent) {
        ViewHolder holder;
        JSONObject item = (JSONObject) getItem(position);        
        
        if (view == null) {
            view = this.inflater.inflate(R.layout.cell_metadata, null);
            
            holder = new ViewHolder();
            holder.name = (TextView) view.findViewById(R.id.name);
            holder.value = (TextView) view.findViewById(R.id.value);
            holder.data = item;            
            
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        
        try {
            // A missing "value" key clears the text, so a reused row does not keep what it last
            // showed.
            holder.value.setText(item.getString("value"));
        } catch (JSONException e) {
            holder.value.setText("");
        }
        
        Boolean hasName = false;
        // A name counts only if the key exists and is not JSON null; hasName then drives both its
        // visibility and the background set.
        if (item.has("name") && !item.isNull("name")) {
            try {
                holder.name.setText(item.getString("name"));
                hasName = true;
            } catch (JSONException e) { }
        }
        
        // GONE, not INVISIBLE, so a row without a name leaves no empty space for it.
        holder.name.setVisibility(hasName ? View.VISIBLE : View.GONE);
        
        // Example with three entries: position 0 gets the top piece, 1 the middle and 2 the
        // bottom; a lone entry gets the single piece.
        if (position == 0 && this.getItems().length() == 1) {
            view.setBackgroundResource(hasName ? R.drawable.table_profile_single : R.drawable.inbox_table_single);
        } else if (position == 0) {
            view.setBackgroundResource(hasName ? R.drawable.table_profile_top : R.drawable.inbox_table_top);
        } else if (position == this.getItems().length() - 1) {
            view.setBackgroundResource(hasName ? R.drawable.table_profile_bottom : R.drawable.inbox_table_bottom);
        } else {
            view.setBackgroundResource(hasName ? R.drawable.table_profile_middle : R.drawable.inbox_table_middle);
        }
        
        return view;
    }
      
}
