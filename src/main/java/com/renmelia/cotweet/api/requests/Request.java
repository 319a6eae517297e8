/*
 * Runs one HTTP call to the service on its own thread and hands the parsed JSON back to an
 * EngineListener. Subclasses supply the path, the query and form parameters, and optional callback
 * data by overriding getPath, getGetParameters, getPostParameters and getCallbackData. run()
 * builds the URL and request, executes it, turns the response into a JSONObject with
 * parseResponse, tags it with $CLASS, $ERROR and $CALLBACKDATA, and posts it through the Handler
 * to the thread that built the request. When logging is on, it also writes the request and the
 * parsed reply to a file.
 */
package com.renmelia.cotweet.api.requests;

import android.app.Activity;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.util.Log;

import com.renmelia.cotweet.R;
import com.renmelia.cotweet.api.CallbackWrapper;
import com.renmelia.cotweet.api.Context;
import com.renmelia.cotweet.api.EngineListener;
import com.renmelia.cotweet.api.util.MD5;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Request extends Thread {

	private String _path;

	public String getPath() {
		return _path;
	}

	public void setPath(String _path) {
		// The leading "/" is stripped here because run() always adds it back
		this._path = _path.startsWith("/") ? _path.substring(1) : _path;
	}

	private EngineListener _listener;

	public EngineListener getListener() {
		return _listener;
	}

	public void setListener(EngineListener _listener) {
		this._listener = _listener;
	}

	private Context _context;

	public Context getContext() {
		return _context;
	}

	public void setContext(Context _context) {
		this._context = _context;
	}

	private Handler _handler;

	public final static String TAG = "CoTweet";
	/**
	 * Read from the current context when the object is built, before any constructor body runs;
	 * setLogging overrides it for this request only.
	 */
	private Boolean logging = Context.getCurrentContext().getRequestLogging();

	public Boolean getLogging() {
		return logging;
	}

	public void setLogging(Boolean logging) {
		this.logging = logging;
	}

	/**
	 * A no-argument Handler binds to the Looper of the constructing thread, so the request must be
	 * created on a thread that has one, and listener callbacks run on that thread.
	 */
	public Request() {
		_context = Context.getCurrentContext();
		_handler = new Handler();
	}

	public Request(EngineListener listener) {
		this();
		_listener = listener;
	}

	/**
	 * Only the client, the API domain and the secure flag come from this context; the logging
	 * default and the log storage path still come from Context.getCurrentContext().
	 */
	public Request(EngineListener listener, Context context) {
		this(listener);
		_context = context;
	}

	/**
	 * A non-null map, even an empty one, makes getRequest send a form POST instead of a GET.
	 */
	protected Map<String, String> getPostParameters() {
		return null;
	}

	/**
	 * Returning null leaves the URL without a query string.
	 */
	protected Map<String, String> getGetParameters() {
		return null;
	}

	public HttpUriRequest getRequest(String url) {
		HttpUriRequest req = null;
		Map<String, String> post = getPostParameters();
		if (post != null) {
			// The form body uses the same encoding as the query string: raw keys joined with "&"
			// and UTF-8 encoded values.
			String postEntity = URLEncode(post, true);
			req = new HttpPost(url);
			req.addHeader("Content-Type",
					"application/x-www-form-urlencoded");
			try {
				((HttpPost) req).setEntity(new StringEntity(postEntity));
			} catch (UnsupportedEncodingException ex) {
				Log.d(TAG,
						"Unsupported encoding: "
								+ ex.toString());
			}
		} else {
			req = new HttpGet(url);
		}

		return req;
	}

	/**
	 * Any non-null value is copied into the response under "$CALLBACKDATA" so the listener can
	 * match the reply to its caller.
	 */
	public Object getCallbackData() {
		return null;
	}

	public void run() {
		Map<String, String> params = getGetParameters();
		int statusError = 0;
		DefaultHttpClient client = null;
		String url = getPath();
		String domain = "";
		// A path without a scheme goes to the API client, gets a leading "/" if it lacks one, and
		// is prefixed with "https" or "http" plus the API domain; a full URL goes to the remote
		// client.
		if (!url.contains("://")) {
			client = getContext().getClient();

			if (!url.startsWith("/")) {
				url = "/" + url;
			}
			domain = (getContext().getUsesSecureConnection() ? "https" : "http")
					+ "://" + getContext().getApiDomain();
			url = domain + url;
		} else {
			 try {
				 URI uri = new URI(url);
				 // Only the scheme and host are kept, so a port or path in the URL is left out of
				 // the Host and Origin headers.
				 domain = uri.getScheme() + "://" + uri.getHost();
			 } catch (URISyntaxException ex) {
				 
			 }
			client = getContext().getRemoteClient();
		}
		if (params != null) {
			// The query string is appended for POST requests too, so a subclass can send both
			// query and form parameters.
			url += "?" + URLEncode(params);
		}
		Log.d(TAG, "Loading URL: " + url);
		HttpUriRequest request = getRequest(url);
		// Skips past "://" to keep only the host part of the domain.
		request.setHeader("Host", domain.substring(domain.indexOf("://") + 3));
		request.setHeader("Origin", domain);
		request.setHeader("X-Cotweet-Client", "Cotweet for Android");
		request.setHeader("X-Cotweet-Client-Version", "1.0");
		request.setHeader("User-Agent", "SocialEngage/2.8.0");
		HttpResponse response = null;
		JSONObject json = null;
		try {
			// On any exception the response stays null, and statusError holds the string resource
			// id of the matching error message.
			response = client.execute(request);
		} catch (SocketTimeoutException ex) {
			Log.d(TAG, "Could not retrieve the response (TIMEOUT): "
					+ ex.toString());
			statusError = R.string.error_net_timeout;
		} catch (IOException ex) {
			Log.d(TAG, "Could not retrieve the response: " + ex.toString());
			statusError = R.string.error_net_io;
		} catch (Exception ex) {
			statusError = R.string.error_net_unk;
			ex.printStackTrace();
		}
		// parseResponse always returns an object, even for a null response, so the keys below can
		// be added after a network failure.
		json = parseResponse(client, response);
		try {
			// The Class object of the concrete request lets one listener tell which request type
			// answered.
			json.put("$CLASS", getClass());
			if (statusError != 0) {
				json.put("$ERROR", statusError);
			}
		} catch (JSONException ex) {
			Log.d(TAG, "Could not set the JSON parameter");
		}

		try {
			if (getCallbackData() != null) {
				json.put("$CALLBACKDATA", getCallbackData());
			}
		} catch (JSONException ex) {
			Log.d(TAG, "Could not set the JSON parameter");
		}

		if (_listener != null) {
			CallbackWrapper wrapper = new CallbackWrapper(_listener);
			wrapper.setResponse(json);
			// The wrapper is posted rather than called, so the listener runs on the Handler's
			// thread instead of this worker thread.
			_handler.post(wrapper);
		}

		// If logging is turned on, log the request
		if (getLogging()) {
			// The log is laid out like a raw HTTP exchange: request line, headers, optional body,
			// a "----" separator, then the status line, the headers and the body.
			StringBuffer log = new StringBuffer();
			String urlString = request.getURI().toString();
			try {
				urlString = URLDecoder.decode(request.getURI().toString(),
						"UTF-8");
			} catch (UnsupportedEncodingException ex) {
			}
			log.append(request.getMethod()
					+ " "
					+ urlString
					+ " "
					+ request.getProtocolVersion().getProtocol() + "/"
					+ request.getProtocolVersion().getMajor() + "."
					+ request.getProtocolVersion().getMinor() + "\n");
			for (Header header : request.getAllHeaders()) {
				log.append(header.getName() + ": " + header.getValue() + "\n");
			}
			if (request instanceof HttpPost) {
				HttpPost post = (HttpPost) request;
				HttpEntity entity = post.getEntity();
				if (entity != null) {
					log.append("\n");
					try {
						// A StringEntity can be read again, so the form body that was already sent
						// can still be logged.
						log.append(EntityUtils.toString(entity));
					} catch (IOException ex) {
						ex.printStackTrace();
					}
				}
			}

			log.append("\n----\n\n");

			// Print HTTP Response
			if (response != null) {
				log.append(response.getProtocolVersion().getProtocol() + "/"
						+ response.getProtocolVersion().getMajor() + "."
						+ response.getProtocolVersion().getMinor());
				log.append(" " + response.getStatusLine().getStatusCode() + " "
						+ response.getStatusLine().getReasonPhrase() + "\n");
				for (Header header : response.getAllHeaders()) {
					log.append(header.getName() + ": " + header.getValue() + "\n");
				}

				HttpEntity entity = response.getEntity();
				if (entity != null) {
					// The entity was already consumed by parseResponse, so the parsed JSON,
					// including the added "$" keys, is logged instead of the raw body.
					log.append("\n" + json.toString());
				}
			}

			// The file name combines the class name with the MD5 of the decoded URL, so repeating
			// the same request overwrites the same log file.
			try {
				BufferedWriter writer = new BufferedWriter(new FileWriter(
						Context.getCurrentContext().getStoragePath("log") + "/"
								+ this.getClass().getSimpleName() + "_"
								+ MD5.md5(urlString) + ".log"));
				writer.write(log.toString());
				writer.close();
			} catch (IOException ex) {
				ex.printStackTrace();
			}

		}
	}

	public Activity getActivity() {
		Activity act = null;
		// Only a listener that is itself an Activity can provide one; otherwise this returns null.
		if (getListener() instanceof Activity) {
			act = (Activity) getListener();
		}
		return act;
	}

	public boolean isOnline() {
		// With no Activity to ask for the connectivity service, the request is treated as online.
		if (getActivity() == null) {
			return true;
		}
		Boolean conn = false;
		try {
			ConnectivityManager connectivityManager = (ConnectivityManager) getActivity()
					.getSystemService(Activity.CONNECTIVITY_SERVICE);
			NetworkInfo activeNetInfo = connectivityManager
					.getActiveNetworkInfo();
			// Any exception here, including a missing active network, leaves conn false.
			conn = activeNetInfo.isConnectedOrConnecting();
		} catch (Exception ex) {
		}
		return conn;
	}

	/**
	 * Only a 200 response with a body starting with "[" or "{" is parsed. A top-level array is kept
	 * under "data", where the callers read lists. Any other status gives {statusCode,
	 * statusReason}, and a null response gives {}.
	 */
	public JSONObject parseResponse(DefaultHttpClient client,
			HttpResponse response) {
		JSONObject json = null;
		if (response != null) {
			int status = response.getStatusLine().getStatusCode();
			switch (status) {
			case HttpStatus.SC_OK:
				HttpEntity entity = response.getEntity();
				if (entity != null) {
					String data = null;
					try {
						data = EntityUtils.toString(entity);
					} catch (IOException ex) {
						Log.d(TAG, "Could not retrieve entity: " + ex.toString());
					}
					if (data != null) {
						try {
							// A body such as "[1,2]" becomes {"data":[1,2]}, and "{...}" is parsed
							// as is; any other text is only logged.
							if (data.startsWith("[") || data.startsWith("{")) {
								json = data.startsWith("[") ? new JSONObject().put("data", new JSONArray(data))
										: new JSONObject(data);
								Log.d(TAG, "JSON Retrieved: " + data);
							} else {
								Log.d(TAG, "Invalid JSON Encoutered: "
										+ data);
							}
							// Purposefully catch exceptions
						} catch (JSONException ex) {
							Log.d(TAG, "JSON could not be parsed: " + ex.toString());
							Log.d(TAG, data);
						}
					}
				} else {
					Log.d(TAG, "No HTTP entity returned");
				}
				break;
			default:
				json = new JSONObject();
				try {
					json.put("statusCode", status);
					json.put("statusReason", response.getStatusLine().getReasonPhrase());	
				} catch (JSONException ex) {
					ex.printStackTrace();
				}
				break;
			}
		}
		// This covers a 200 reply with no entity, an unreadable body, non-JSON text or a parse
		// failure, so callers never receive null.
		if (json == null) {
			json = new JSONObject();
		}
		return json;
	}

	/**
	 * Reads 1000-byte chunks until read returns -1 and decodes them with the platform default
	 * charset; if an IOException occurs, the bytes read so far are still returned.
	 */
	public static String toString(InputStream inputStream) {
		int bytesRead;
		byte[] buffer = new byte[1000];
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		try {
			while ((bytesRead = inputStream.read(buffer)) >= 0) {
				data.write(buffer, 0, bytesRead);
			}
		} catch (IOException ex) {
			Log.d(TAG, "Problems reading input stream: "
					+ ex.toString());
		}
		return data.toString();
	}

	public static String URLEncode(Map<String, String> input) {
		return URLEncode(input, false);
	}

	/**
	 * Pairs follow the map's iteration order, and every value must be non-null because toString is
	 * called on it.
	 */
	public static String URLEncode(Map<String, String> input, Boolean forPost) {
		StringBuilder data = new StringBuilder();
		Set<String> keys = input.keySet();
		Iterator<String> iterator = keys.iterator();
		while (iterator.hasNext()) {
			String key = iterator.next();
			Object valueObj = input.get(key);
			try {
				if (data.length() > 0) {
					data.append("&");
				}
				// Keys go in unencoded and values are UTF-8 encoded, so {"q": "a b"} becomes
				// "q=a+b".
				data.append(key
						+ "="
						+ URLEncoder.encode(valueObj.toString(), "UTF-8"));
			} catch (UnsupportedEncodingException ex) {
				Log.d(TAG,
						"Encoding not supported: " + ex);
			}
		}
		return data.toString();
	}
}
