package com.renmelia.cotweet.api.util;

import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * This is the default set of tools for interacting with the Bit.ly API.
 */
public class BitlyHelper {

	/**
	 * Placeholders, in order: API method, login, API key. The trailing "&" lets the caller append
	 * one more parameter directly.
	 */
	private static final String BITLY_API_URL = "http://api.bit.ly/%s?version=2.0.1&login=%s&apiKey=%s&";
	private static final String DEFAULT_API_KEY = "YOUR_BITLY_API_KEY";
	private static final String DEFAULT_LOGIN_NAME = "YOUR_BITLY_LOGIN";

	private String loginName = null;
	private String apiKey = null;

	public BitlyHelper(String newLoginName, String newApiKey){
		loginName = newLoginName;
		apiKey = newApiKey;
	}
	
	/**
	 * Uses the DEFAULT_ login and key constants.
	 */
	public BitlyHelper() {
		this(DEFAULT_LOGIN_NAME, DEFAULT_API_KEY);
	}

	// Used to shorten a URL.
	public String shortenUrl(String longUrl) throws Exception {
		// Add the params.
		String url = String.format(BITLY_API_URL, "shorten", loginName, apiKey);
		// The long URL is encoded because it is appended into the query string.
		url+= "longUrl=" + URLEncoder.encode(longUrl,"UTF-8");
		String ret = null;

		// Try and shorten
		HttpClient httpclient = new DefaultHttpClient();
		HttpGet request = new HttpGet(url);

		// Make the request
		HttpResponse response = httpclient.execute(request);
		final int statusCode = response.getStatusLine().getStatusCode();
		// A non-2xx status returns null. Network and JSON errors are thrown instead.
		if(statusCode >= 200 && statusCode < 300) {

			// Parse the reponse
			String entityString = EntityUtils.toString(response.getEntity());
			JSONObject jobj = new JSONObject(entityString);		
			jobj = jobj.getJSONObject("results");
			// Results are keyed by the long URL exactly as it was passed in.
			jobj = jobj.getJSONObject(longUrl);
			ret = jobj.getString("shortUrl");
		}		
		return ret;
	}

	// Used to expand a URL.
	public String expandUrl(String shortUrl) throws Exception {
		// Add the params.
		String url = String.format(BITLY_API_URL, "expand", loginName, apiKey);
		url+= "shortUrl=" + URLEncoder.encode(shortUrl,"UTF-8");
		String ret = null;

		// Expand URL.
		HttpClient httpclient = new DefaultHttpClient();
		HttpGet request = new HttpGet(url);

		// Make the rquest
		HttpResponse response = httpclient.execute(request);
		String hash = shortUrl.substring(shortUrl.lastIndexOf("/")+1);
		final int statusCode = response.getStatusLine().getStatusCode();
		if(statusCode >= 200 && statusCode < 300) {

			// Parse the reponse
			String entityString = EntityUtils.toString(response.getEntity());
			JSONObject jobj = new JSONObject(entityString);		
			jobj = jobj.getJSONObject("results");
			jobj = jobj.getJSONObject(hash);
			ret = jobj.getString("longUrl");
		}		
		return ret;
	}

	public String nextUrlInText(String text) {
		String ret = null;
		int start = text.indexOf("http");
		
		// No URL found, don't do anything.
		if(start < 0){
			return ret;
		}
		
		// Get the white space after the URL.
		int end = text.indexOf(" ", start);
		
		// The URL might be at the end of the string.
		if(end < 0){
			end = text.length();
		}
	
		// Trim down to the URL.
		return text.substring(start, end);
	}

	public String shortenUrlsInText(String text) throws Exception {
		String output = new String(text);
		String longUrl = nextUrlInText(output);
		
		while (longUrl != null) {
			String shortUrl = shortenUrl(longUrl);
			
			// Replace with the short URL, if we have one.
			if(shortUrl != null){
				output = output.replace(longUrl, shortUrl.replaceAll("http://", "____://"));
			}

			// Remove the URL if we weren't able to shorten.
			output = output.replace(longUrl, "");

			longUrl = nextUrlInText(output);
		} 
		// Unmasks the shortened URLs.
		return output.replaceAll("____://", "http://");
	}
}
