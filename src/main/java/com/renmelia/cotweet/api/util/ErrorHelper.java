/*
 * hasError returns true on the first case that matches, checking the three kinds in a fixed order,
 * and when asked shows the message in an alert with only an OK button. A reply that has none of
 * the three keys is not an error.
 */
package com.renmelia.cotweet.api.util;

import android.app.AlertDialog;
import android.content.Context;

import com.renmelia.cotweet.R;

import org.apache.http.HttpStatus;
import org.json.JSONObject;

/**
 * The first check on an Engine response. An error is a transport failure ("$ERROR", a string
 * resource id), an HTTP status other than 200 ("statusCode") or the server's own "error".
 */
public class ErrorHelper {

	public static boolean hasError(Context ctx, JSONObject response, boolean showDialog) {
		String message;
		if (response.has("$ERROR")) {
			// "$ERROR" holds a string resource id; if it is not an int, the generic unknown-error
			// text is used.
			message = ctx.getString(response.optInt("$ERROR", R.string.error_process_unk));
		} else if (response.has("statusCode") && response.optInt("statusCode") != HttpStatus.SC_OK) {
			message = response.optString("statusReason", ctx.getString(R.string.error_process_unk));
		} else if (response.has("error")) {
			message = response.optString("error");
		} else {
			return false;
		}
		if (showDialog) {
			new AlertDialog.Builder(ctx)
					.setTitle(R.string.error_title)
					.setMessage(message)
					.setPositiveButton(R.string.OK, null)
					.show();
		}
		return true;
	}
}
