/*
 * Shows a JSON array of tags as rows with the tag name. Items come from setItems or from the
 * two-argument constructor. getView reuses rows through a tagged ViewHolder, writes the name, and
 * picks a background piece from the row's place in the list.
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

public class TagsAdapter extends BaseAdapter {
    
    private Context      context;
    /**
     * Null until set; getCount then reports 0, so no row is drawn.
     */
    private JSONArray    items;
    private LayoutInflater inflater;
    
    public static class ViewHolder {
        public TextView        name;
    }
    
    public JSONArray getItems() {
        return this.items;
    }
    
    public void setItems(JSONArray value) {
        this.items = value;
        notifyDataSetChanged();
    }
    
    public TagsAdapter(Context context) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
    }
    
    public TagsAdapter(Context context, JSONArray items) {
        this(context);
        // Goes through setItems, so the change notification fires here too.
        setItems(items);
    }
    
    public int getCount() {
        return (this.items == null) ? 0 : this.items.length();
    }
    
    public Object getItem(int position) {
        Object item = null;
        if (this.items != null) {
            try {
                // An out-of-range index is caught and gives null.
                item = this.items.get(position);
            } catch (JSONException e) { }
        }
        return item;
    }
    
    public long getItemId(int position) {
        long id = 0;
        if (items != null) {
            JSONObject item = (JSONObject) getItem(position);
            if (item != null) {
                try {
                    // Entries without a numeric "id" give 0.
                    id = item.getLong("id");
                } catch (JSONException e) { }
            }
        }
        return id;
    }
    
    public View getView(int position, View view, ViewGroup parent) {
        ViewHolder holder;
        JSONObject item = (JSONObject) getItem(position);
        
        if (view == null) {
            view = this.inflater.inflate(R.layout.cell_tags, null);
            
            holder = new ViewHolder();
            holder.name = (TextView) view.findViewById(R.id.name);
            
            
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        
        try {
            // A missing name clears the text, so a reused row does not keep the previous tag's
            // name.
            holder.name.setText(item.getString("name"));
        } catch (JSONException e) {
            holder.name.setText("");
        }
        
        // With two tags, position 0 gets top and 1 gets bottom; the middle piece appears only from
        // three tags on.
        if (position == 0 && this.getItems().length() == 1) {
            view.setBackgroundResource(R.drawable.inbox_table_single);
        } else if (position == 0) {
            view.setBackgroundResource(R.drawable.inbox_table_top);
        } else if (position == this.getItems().length() - 1) {
            view.setBackgroundResource(R.drawable.inbox_table_bottom);
        } else {
            view.setBackgroundResource(R.drawable.inbox_table_middle);
        }
        
        return view;
    }
    
}
