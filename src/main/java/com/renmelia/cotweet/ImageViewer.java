/*
 * Loads the image at the passed url into the layout's ImageView with DownloadImageTask and leaves
 * the view empty when no url comes in. A Flurry session spans each start to stop.
 */
package com.renmelia.cotweet;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ImageView;

import com.renmelia.cotweet.api.util.DownloadImageTask;
import com.flurry.android.FlurryAgent;

/**
 * Shows the image whose url comes in the "imageUrl" extra.
 */
public class ImageViewer extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.image_viewer);

		String url = getIntent().getStringExtra("imageUrl");
		if (url != null) {
			ImageView imageView = (ImageView)findViewById(R.id.image);
			// execute() returns at once; the task fills the view when the download finishes.
			new DownloadImageTask(imageView).execute(url);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}

	@Override
	public void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
}
