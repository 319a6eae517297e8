/*
 * Lists the current workgroup's channels, optionally only those of one medium, as rows with an
 * avatar, a medium logo and the username. Channels are read once, at construction, from the
 * app-wide context; with no workgroup the adapter reports zero rows. Each binding starts an
 * asynchronous avatar download. Its result is applied only if the icon is still tagged with the
 * same channel, which keeps recycled rows from showing a stale image.
 */
package com.renmelia.cotweet.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.renmelia.cotweet.R;
import com.renmelia.cotweet.api.Channel;
import com.renmelia.cotweet.api.Workgroup;
import com.renmelia.cotweet.api.util.DownloadImageTask;

import java.util.List;

public class ChannelsAdapter extends BaseAdapter {
	
	Context context;
	Workgroup workgroup;
	List<Channel> channels;
	private LayoutInflater inflater;
	
	public ChannelsAdapter(Context context) {
		this.context = context;
		this.workgroup = com.renmelia.cotweet.api.Context.getCurrentContext().getCurrentWorkgroup();
		if (workgroup != null) {
			channels = workgroup.getChannels();	
		}
		this.inflater = LayoutInflater.from(context);
	}
	
	public ChannelsAdapter(Context context, String mediumFilter) {
		this.context = context;
		this.workgroup = com.renmelia.cotweet.api.Context.getCurrentContext().getCurrentWorkgroup();
		if (workgroup != null) {
			// The medium filter is handed to the workgroup, which picks the channels returned.
			channels = workgroup.getChannels(mediumFilter);	
		}
		this.inflater = LayoutInflater.from(context);
	}

	/* (non-Javadoc)
	 * @see android.widget.Adapter#getCount()
	 */
	@Override
	public int getCount() {
		return channels == null ? 0 : channels.size();
	}

	/* (non-Javadoc)
	 * @see android.widget.Adapter#getItem(int)
	 */
	@Override
	public Object getItem(int index) {
		return channels.get(index);
	}

	/* (non-Javadoc)
	 * @see android.widget.Adapter#getItemId(int)
	 */
	@Override
	public long getItemId(int index) {
		return channels.get(index).getId();
	}

	/* (non-Javadoc)
	 * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View cell = convertView;
			
		if (cell == null) {
			cell = inflater.inflate(R.layout.cell_channels, null);
		}
		
		final Channel channel = (Channel)getItem(position);
		
		final ImageView icon = (ImageView)cell.findViewById(R.id.icon);
		// The icon is tagged with the channel it now shows and set back to the placeholder, so a
		// reused row keeps neither an earlier channel's avatar nor a download started for it.
		icon.setTag(channel);
		icon.setImageResource(R.drawable.loading_avatar);
		
		String url = channel.getImageUrl();
		
		if (url != null) {
			
			// Relative urls lack scheme and domain
			if (!(url.contains("://"))) {
				String scheme = com.renmelia.cotweet.api.Context.getCurrentContext()
					.getUsesSecureConnection() ? "https" : "http";
				url = scheme + "://" + com.renmelia.cotweet.api.Context.getCurrentContext().getApiDomain() + url;
			}
			// The download runs asynchronously and sets the icon when it finishes, unless the row
			// shows another channel by then.
			new DownloadImageTask(icon) {
				@Override
				protected void onPostExecute(Bitmap result) {
					// Identity comparison: the icon's tag is replaced on every rebinding, so a
					// finished download for an earlier channel is dropped.
					if (icon.getTag() == channel)
						super.onPostExecute(result);
				}
			}.execute(url);
		}
		
		ImageView mediumIcon = (ImageView)cell.findViewById(R.id.medium_icon);
		Resources res = this.context.getResources();
		
		// Only facebook and twitter get a logo, matched without regard to case. Other media leave
		// the icon INVISIBLE, which unlike GONE keeps its space in the layout.
		if ("facebook".equalsIgnoreCase(channel.getMedium())) {
			mediumIcon.setVisibility(View.VISIBLE);
			// The drawable is looked up by name in the app package's resources.
			int drawable = res.getIdentifier("facebook_logo", "drawable", "com.renmelia.cotweet");
			mediumIcon.setImageResource(drawable);
		} else if ("twitter".equalsIgnoreCase(channel.getMedium())) {
			mediumIcon.setVisibility(View.VISIBLE);
			int drawable = res.getIdentifier("twitter_logo", "drawable", "com.renmelia.cotweet");
			mediumIcon.setImageResource(drawable);
		} else
			mediumIcon.setVisibility(View.INVISIBLE);
		
		TextView lbl = (TextView)cell.findViewById(R.id.label_title);
		lbl.setText(channel.getUsername());

		// The row carries its channel as tag, so code holding only the view can get the item back.
		cell.setTag(channel);
		
		return cell;
	}

}
