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

/**
 * An adapter that shows pieces of json data as lists
 *
 */
public class ListsAdapter extends BaseAdapter {
	
	/**
	 * Caches a list cell's views and data
	 *
	 */
	static class ViewHolder {
		TextView label;
		
		JSONObject data;
	}
	
	private Context context;
	private LayoutInflater inflater;
	
	private JSONArray items;
	/**
	 * Public constructor
	 * 
	 * @param context
	 */
	public ListsAdapter(Context context) {
		this.context = context;
		this.inflater = LayoutInflater.from(context);
	}
	/**
	 * For using when the data is ready
	 * 
	 * @param context
	 * @param items
	 */
	public ListsAdapter(Context context, JSONArray items) {
		this(context);
		setItems(items);
	}
	
	/**
	 * Gets the items
	 * 
	 * @return the items
	 */
	public JSONArray getItems() {
		return this.items;
	}
	
	/**
	 * Sets the items
	 * 
	 * @param value the items
	 */
	public void setItems(JSONArray value) {
		this.items = value;
		notifyDataSetChanged();
	}

	/* (non-Javadoc)
	 * @see android.widget.Adapter#getCount()
	 */
	@Override
	public int getCount() {
		return this.items == null ? 0 : this.items.length();
	}

	/* (non-Javadoc)
	 * @see android.widget.Adapter#getItem(int)
	 */
	@Override
	public Object getItem(int position) {
		// A position the array cannot read yields null instead of throwing.
		if (this.items == null)
			return null;
		try {
			return this.items.get(position);
		} catch (JSONException e) {
			return null;
		}
	}

	/* (non-Javadoc)
	 * @see android.widget.Adapter#getItemId(int)
	 */
	@Override
	public long getItemId(int position) {
		// The id comes from each object's "id" field. A missing or non-numeric id gives 0.
		if (this.items == null)
			return 0;
		try {
			return ((JSONObject)this.items.get(position)).getLong("id");
		} catch (JSONException e) {
			return 0;
		}
	}

	/* (non-Javadoc)
	 * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		JSONObject data = (JSONObject)getItem(position);
		View cell = convertView;
		ViewHolder holder;
		
		// A holder is created only when a row is inflated; recycled rows get theirs back from the
		// tag.
		if (cell == null) {
			cell = this.inflater.inflate(R.layout.cell_lists, null);
			
			holder = new ViewHolder();
			holder.label = (TextView)cell.findViewById(R.id.label);
			holder.data = data;

			cell.setTag(holder);
		} else {
			// View holder pattern, grab the cached view
			holder = (ViewHolder)cell.getTag();
		}

		// Fill the cell
		try {
			// The label reads "@creator/name", e.g. creator "jack" and name "friends" give
			// "@jack/friends". If either field is missing, the label keeps its previous text.
			holder.label.setText("@" + data.getString("creator") + "/" + data.getString("name"));
		} catch (JSONException e) { }
		
		// The background depends on position so the rows form one grouped table. A lone item gets
		// the single shape; otherwise three items get top, middle and bottom.
		if (position == 0 && getItems().length() == 1){
			cell.setBackgroundResource(R.drawable.inbox_table_single);
		}
		else if (position == 0){
			cell.setBackgroundResource(R.drawable.inbox_table_top);
		}
		else if (position == getItems().length()-1){
			cell.setBackgroundResource(R.drawable.inbox_table_bottom);
		}
		else{
			cell.setBackgroundResource(R.drawable.inbox_table_middle);
		}
		
		return cell;
	}

}
