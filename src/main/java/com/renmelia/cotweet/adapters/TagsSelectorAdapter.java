/*
 * Shows a list of Tag objects as rows whose checkmark is on when the tag is also in a separate
 * selected list. setTags and setSelectedTags each replace their list and redraw. getView compares
 * each row's tag with the selected list using equals and records the result in the row's
 * ViewHolder. setSelectedTags must be called before the first row with a checkmark is drawn,
 * because getView iterates that list directly.
 */
package com.renmelia.cotweet.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renmelia.cotweet.R;
import com.renmelia.cotweet.api.Tag;

import java.util.List;

public class TagsSelectorAdapter extends BaseAdapter {
    
    private Context                              context;
    private List<Tag>                            tags;
    /**
     * Membership in this list decides each row's checkmark; this adapter reads the list and never
     * changes it.
     */
    private List<Tag>                            selectedTags;
    private LayoutInflater                       inflater;
    
    public static class ViewHolder {
        /**
         * Mirrors the checkmark on screen; it is rewritten on every bind of a row that has a
         * checkmark.
         */
        public Boolean                           checked = false;
        public TextView                          name;
        public ImageView                         checkmark;
    }
    
    public List<Tag> getTags() {
        return this.tags;
    }
    
    public void setTags(List<Tag> value) {
        this.tags = value;
        notifyDataSetChanged();
    }
    
    public List<Tag> getSelectedTags() {
        return this.selectedTags;
    }
    
    public void setSelectedTags(List<Tag> value) {
        this.selectedTags = value;
        notifyDataSetChanged();
    }
    
    public TagsSelectorAdapter(Context context) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
    }
    
    public TagsSelectorAdapter(Context context, List<Tag> tags) {
        this(context);
        setTags(tags);
    }
    
    public int getCount() {
        return (this.tags == null) ? 0 : this.tags.size();
    }
    
    public Object getItem(int position) {
        return (this.tags == null) ? null : this.tags.get(position);
    }
    
    public long getItemId(int position) {
        long id = 0;
        if (this.tags != null) {
            Tag tag = (Tag) this.getItem(position);
            if (tag != null) {
                // A null list or a null element gives 0.
                id = tag.getId();
            }
        }
        return id;
    }
    
    public View getView(int position, View view, ViewGroup parent) {
        ViewHolder holder;
        Tag tag = (Tag) this.getItem(position);
        
        if (view == null) {
            view = this.inflater.inflate(R.layout.cell_tag_selector, null);
            RelativeLayout row = (RelativeLayout) view;
            
            holder = new ViewHolder();
            // The name and the checkmark are found by child index, 1 and 2, so the layout must
            // keep its children in that order.
            holder.name = (TextView) row.getChildAt(1);
            holder.checkmark = (ImageView) row.getChildAt(2);
            
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        
        holder.name.setText(tag.getName());
        
        // getChildAt gives null when the layout has no third child, and such rows skip the
        // checkmark.
        if (holder.checkmark != null) {
            // Reset first, so a recycled row shows off unless this tag matches; the loop stops at
            // the first match.
            holder.checked = false;
            holder.checkmark.setImageResource(R.drawable.tag_checkmark_off);
            for (Tag selected : this.getSelectedTags()) {
                if (selected.equals(tag)) {
                    holder.checked = true;
                    holder.checkmark.setImageResource(R.drawable.tag_checkmark_on);
                    break;
                }
            }
        }
        
        // One tag gets the single piece; otherwise position 0 gets top, the last gets bottom and
        // the rest get middle.
        if (position == 0 && this.getTags().size() == 1) {
            view.setBackgroundResource(R.drawable.inbox_table_single);
        } else if (position == 0) {
            view.setBackgroundResource(R.drawable.inbox_table_top);
        } else if (position == this.getTags().size() - 1) {
            view.setBackgroundResource(R.drawable.inbox_table_bottom);
        } else {
            view.setBackgroundResource(R.drawable.inbox_table_middle);
        }
        
        return view;
    }
}
