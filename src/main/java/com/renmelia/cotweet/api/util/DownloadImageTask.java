/*
 * Loads an image through ImageHelper on a background thread, rounding its corners when asked. The
 * result is shown in the given ImageView on the UI thread.
 */
package com.renmelia.cotweet.api.util;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.ImageView;

/**
 * An asynchronous task for downloading an image.
 */
public class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
    private ImageView imageView;
    private double rounding = 0;

    public DownloadImageTask(ImageView imageView, double rounding) {
        this.imageView = imageView;
        this.rounding = rounding;
    }
    public DownloadImageTask(ImageView imageView) {
    	this(imageView, 0);
    }

    @Override
    protected Bitmap doInBackground(String... urls) {
        // Only the first URL passed to execute is used.
        return ImageHelper.getImageBitmap(urls[0], rounding);
    }

    @Override
    protected void onPostExecute(Bitmap result) {
    	imageView.setImageBitmap(result);
    }
}
