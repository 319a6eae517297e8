/*
 * Backs a list of members with rows from the cell_assign layout, each showing the member's display
 * name. The list is held by reference and replaced through setMembers, which also tells attached
 * views to redraw. Until a list is set, the adapter reports zero rows.
 */
package com.renmelia.cotweet.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.renmelia.cotweet.R;
import com.renmelia.cotweet.api.Member;

import java.util.List;

public class AgentsAdapter extends BaseAdapter {
	
	private List<Member> members;
	private LayoutInflater inflater;
	
	public AgentsAdapter(Context context) {
		this.inflater = LayoutInflater.from(context);
	}
	
	public AgentsAdapter(Context context, List<Member> members) {
		this(context);
		setMembers(members);
	}
	
	public List<Member> getMembers() {
		return this.members;
	}
	
	/**
	 * The list must be followed by notifyDataSetChanged so the attached view asks again for the
	 * count and the rows. A null value empties the list.
	 */
	public void setMembers(List<Member> value) {
		this.members = value;
		notifyDataSetChanged();
	}

	/* (non-Javadoc)
	 * @see android.widget.Adapter#getCount()
	 */
	@Override
	public int getCount() {
		return this.members == null ? 0 : this.members.size();
	}

	/* (non-Javadoc)
	 * @see android.widget.Adapter#getItem(int)
	 */
	@Override
	public Object getItem(int position) {
		return this.members == null ? null : this.members.get(position);
	}

	/* (non-Javadoc)
	 * @see android.widget.Adapter#getItemId(int)
	 */
	@Override
	public long getItemId(int position) {
		// Row ids come from the member's id; with no list every id is 0.
		return this.members == null ? 0L : this.members.get(position).getId().intValue();
	}

	/* (non-Javadoc)
	 * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Member item = (Member)getItem(position);
		View cell = convertView;
		
		// Only a missing recycled view is inflated; a reused row just has its label overwritten.
		if (convertView == null) {
			cell = this.inflater.inflate(R.layout.cell_assign, null);
		}
		
		TextView tv = (TextView)cell.findViewById(R.id.label);
		tv.setText(item.getDisplayName());
		
		return cell;
	}

}
