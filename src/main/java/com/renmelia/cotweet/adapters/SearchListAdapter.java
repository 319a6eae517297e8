/*
 * Shows saved searches from a JSON array as rows with a network logo and a name. An entry may hold
 * its data under "saved_search", which getView unwraps before reading; entries without that key
 * are read as they are. Rows reuse a tagged ViewHolder, and the background piece depends on the
 * row's place in the list.
 */
package com.renmelia.cotweet.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.renmelia.cotweet.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchListAdapter extends BaseAdapter {
    
    private Context      context;
    /**
     * Null until setItems is called; getCount then reports 0.
     */
    private JSONArray    items;
    private LayoutInflater inflater;
    
    public static class ViewHolder {
        public ImageView       icon;
        public TextView        value;
        public JSONObject      data;
    }
    
    public JSONArray getItems() {
        return this.items;
    }
    
    public void setItems(JSONArray value) {
        this.items = value;
        notifyDataSetChanged();
    }
    
    public SearchListAdapter(Context context) {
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
                // An out-of-range index is caught and gives null.
                item = this.items.get(position);
            } catch (JSONException e) { }
        }
        return item;
    }
    
    public long getItemId(int position) {
        long id = 0;
        if (items != null) {
            try {
                // Reads "id" from the raw entry, not from the unwrapped "saved_search" object, and
                // gives 0 when it is missing.
                id = ((JSONObject) items.get(position)).getLong("id");
            } catch (JSONException e) { }
        }
        return id;
    }
    
    public View getView(int position, View view, ViewGroup parent) {
        JSONObject search = (JSONObject) getItem(position);
        
        try {
            // When the key is absent, the JSONException is ignored and the entry itself is used.
            search = search.getJSONObject("saved_search");
        } catch (JSONException e) { }
        
        // Needed below to look up the logo drawable by name.
        Resources res = context.getResources();
        ViewHolder holder;
        
        if (view == null) {
            view = inflater.inflate(R.layout.cell_search, null);
            
            holder = new ViewHolder();
            holder.icon = (ImageView) view.findViewById(R.id.icon);
            holder.value = (TextView) view.findViewById(R.id.value);
            
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        
        // A one-item list gets the single piece. Otherwise the first row gets top, the last bottom
        // and the rest middle; with four items, positions 0 to 3 get top, middle, middle, bottom.
        if (items.length() == 1) {
            view.setBackgroundResource(R.drawable.inbox_table_single);
        } else if (position == 0) {
            view.setBackgroundResource(R.drawable.inbox_table_top);
        } else if (position + 1 == items.length()) {
            view.setBackgroundResource(R.drawable.inbox_table_bottom);
        } else {
            view.setBackgroundResource(R.drawable.inbox_table_middle);            
        }
        
        try {
            // The logo is found by resource name. For example, medium "Twitter" gives drawable
            // "twitter_logo". getIdentifier yields 0, no logo, when no such drawable exists or the
            // entry has no medium.
            holder.icon.setImageResource(res.getIdentifier(search.optString("medium").toLowerCase() + "_logo", "drawable", "com.renmelia.cotweet"));
            holder.value.setText(search.getString("name"));
            // Updated only when "name" was read; otherwise the holder keeps its previous data.
            holder.data = search;
        } catch (JSONException e) { }
        
        return view;
    }
      
}
