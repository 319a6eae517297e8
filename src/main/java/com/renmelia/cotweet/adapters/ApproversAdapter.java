/*
 * Lists the approvers of the current workgroup, one cell_approvers row each, showing the full
 * name. The approvers are read once, at construction, from the app-wide context. There is no
 * setter, so a later workgroup change needs a new adapter. With no current workgroup the list
 * stays null and the adapter reports zero rows.
 */
package com.renmelia.cotweet.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.renmelia.cotweet.R;
import com.renmelia.cotweet.api.Approver;
import com.renmelia.cotweet.api.Workgroup;

import java.util.List;

public class ApproversAdapter extends BaseAdapter {
	
	Context context;
	Workgroup workgroup;
	List<Approver> approvers;
	private LayoutInflater inflater;
	
	public ApproversAdapter(Context context) {
		this.context = context;
		// The workgroup comes from the app-wide context, not from the Android context passed in.
		this.workgroup = com.renmelia.cotweet.api.Context.getCurrentContext().getCurrentWorkgroup();
		if (workgroup != null) {
			approvers = workgroup.getApprovers();	
		}
		this.inflater = LayoutInflater.from(context);
	}
	
	public ApproversAdapter(Context context, String approverFilter) {
		this.context = context;
		this.workgroup = com.renmelia.cotweet.api.Context.getCurrentContext().getCurrentWorkgroup();
		if (workgroup != null) {
			approvers = workgroup.getApprovers();	
		}
		this.inflater = LayoutInflater.from(context);
	}

	/* (non-Javadoc)
	 * @see android.widget.Adapter#getCount()
	 */
	@Override
	public int getCount() {
		return approvers == null ? 0 : approvers.size();
	}

	/* (non-Javadoc)
	 * @see android.widget.Adapter#getItem(int)
	 */
	@Override
	public Object getItem(int index) {
		return approvers.get(index);
	}

	/* (non-Javadoc)
	 * @see android.widget.Adapter#getItemId(int)
	 */
	@Override
	public long getItemId(int index) {
		// Row ids are the approver's numeric id, so an id stays tied to its approver rather than
		// to a position.
		return approvers.get(index).getNumericID();
	}

	/* (non-Javadoc)
	 * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View cell = convertView;
			
		if (cell == null) {
			cell = inflater.inflate(R.layout.cell_approvers, null);
		}
		
		Approver approver = (Approver)getItem(position);
		
		TextView lbl = (TextView)cell.findViewById(R.id.label_title);
		lbl.setText(approver.getApproverFullName());

		// The row view carries its approver as tag, so code holding only the view can get the item
		// back.
		cell.setTag(approver);
		
		return cell;
	}

}
