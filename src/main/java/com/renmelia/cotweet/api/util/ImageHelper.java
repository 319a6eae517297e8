package com.renmelia.cotweet.api.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;

import com.renmelia.cotweet.api.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Used to help with image manipulation such as rounding corners, and to load and cache images.
 */
public class ImageHelper {
	private static final String TAG = "ImageHelper";

	/**
	 * Get a rounded corner bitmap that is precise about the amount of corner rounding.
	 * @param bitmap	The bitmap.
	 * @param amount	If less than 1, then a percentage of the total (width+height)/2, otherwise the precise size of the rounding.
	 * @return			A rounded corner bitmap, or null if bitmap is null.
	 */
	public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, double amount) {
		if (bitmap == null) {
			return null;
		}
		// A fraction between 0 and 1 scales the mean side, with integer division done first. For
		// example, 101x60 at 0.1 gives (161/2)*0.1 = 80*0.1 = 8 px. Values of 1 or more are
		// truncated to int.
		int size = amount < 1 && amount > 0 ? (int)(((bitmap.getHeight()+bitmap.getWidth())/2)*amount) : (int)amount;
		return getRoundedCornerBitmap(bitmap, size);
	}

	/**
	 * Get a new bitmap with a rounded corner.
	 *
	 * @param bitmap	The bitmap.
	 * @param pixels	The pixel size of the corners.
	 * @return			A rounded corner bitmap.
	 */
	public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, int pixels) {
		Bitmap output;
		if (bitmap == null) {
			output = null;
		} else if (pixels>0) {
			output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(output);

			final int color = 0xff424242;
			final Paint paint = new Paint();
			final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
			final RectF rectF = new RectF(rect);
			final float roundPx = pixels;

			// build the rounded rectangle.
			paint.setAntiAlias(true);
			// Clearing to fully transparent keeps the area outside the rounded rectangle
			// transparent.
			canvas.drawARGB(0, 0, 0, 0);
			paint.setColor(color);
			canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

			// apply the source in (use source pixel, but only on the new circles).
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
			canvas.drawBitmap(bitmap, rect, rect, paint);
		} else {
			output = bitmap;
		}
		return output;
	}

	/**
	 * Acts as a Java image cache, which fetches and returns the bitmap of
	 * an online image.
	 * @param imagePath	A uri or link to an image.
	 * @return		A Bitmap of the image.
	 */
	public static Bitmap getImageBitmap(String imagePath) {
		return getImageBitmap(imagePath, 0);
	}

	/**
	 * Acts as a Java image cache, which fetches and returns the bitmap of
	 * an online image.
	 * @param imagePath	A uri or link to an image.
	 * @return			A Bitmap of the image.
	 */
	public static Bitmap getImageBitmap(String imagePath, double roundedCorner) {
		Bitmap bmp = null;

		// A path starting with "/" is resolved against the API domain over http.
		if (imagePath == null) {
			return bmp;
		} else if (imagePath.startsWith("/")) {
			// relative path not http, put a real url.
			imagePath = "http://"+Context.getCurrentContext().getApiDomain()+imagePath;
		}

		// Check if we're being asked for an invalid rounding.
		if(roundedCorner < 0){
			roundedCorner = 0;
		}
		
		// Check the cache first, return if found, otherwise fill cache.
		String md5 = MD5.md5(imagePath);
		// The rounding is part of the file name, so the same image with different rounding is
		// cached separately, e.g. md5 + "0.0" + ".ctcache".
		File imagePathFile = new File(Context.getCurrentContext().getStoragePath("cache") + "/" + md5 + roundedCorner + ".ctcache");

		// Try getting the bitmap from the cache with the md5 sum as the key.
		if(imagePathFile.exists()){
			// A cache file that won't decode gives null, falls through to the download and is
			// overwritten.
			bmp = BitmapFactory.decodeFile(imagePathFile.getAbsolutePath());
		}

		// Not cached, download it.
		if (bmp == null) {
			// Download bitmap.
			Log.d(TAG, "Loading image at: " + imagePath);
			try {
				URL aURL = new URL(imagePath);
				URLConnection conn = aURL.openConnection();
				// A read timeout of 0 means no timeout.
				conn.setReadTimeout(0);
				conn.setUseCaches(true);
				conn.connect();
				InputStream is = conn.getInputStream();
				BufferedInputStream bis = new BufferedInputStream(is);
				bmp = getRoundedCornerBitmap(BitmapFactory.decodeStream(bis), roundedCorner);

				if (bmp != null) {
					// Cache image.
					FileOutputStream fos = new FileOutputStream(imagePathFile.getAbsolutePath());
					BufferedOutputStream bos = new BufferedOutputStream(fos, 1024);
					// PNG keeps the transparent corners.
					bmp.compress(Bitmap.CompressFormat.PNG, 100, bos);
					bos.flush();
					bos.close();					
				}

				bis.close();
				is.close();	
			} catch (Exception ex) {
				Log.e(TAG, "Error getting bitmap " + imagePath);
			}
		}
		return bmp;
	}
}
