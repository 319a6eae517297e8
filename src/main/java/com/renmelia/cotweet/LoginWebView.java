/*
 * Opens the IMH site root in a WebView and checks every finished page load for the session cookie.
 * When the cookie appears, it is stored in the api Context, IMH mode is switched on and the screen
 * finishes. Session cookies are cleared before the first load, so the check can only succeed once
 * this sign-in has set a new one. getSessionCookie reads the cookie header for the page's url.
 */
package com.renmelia.cotweet;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.renmelia.cotweet.api.Context;
import com.flurry.android.FlurryAgent;

/**
 * Shows the IMH sign-in page. Once the page has set the session cookie, it is stored in the api
 * Context and the activity returns RESULT_OK. Back returns RESULT_CANCELED.
 */
public class LoginWebView extends Activity {

	private static final String COOKIE_NAME = "_cotweet_session";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_webview);

		// The scheme follows the Context's secure-connection setting, giving https plus
		// API_DOMAIN_IMH plus "/" when it is on.
		String scheme = Context.getCurrentContext().getUsesSecureConnection() ? "https" : "http";
		String url = scheme + "://" + Context.API_DOMAIN_IMH + "/";

		WebView webView = (WebView)findViewById(R.id.webView1);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				// Checked after every finished page; pages before sign-in have no cookie and
				// change nothing.
				String cookie = getSessionCookie(url);
				if (cookie != null) {
					Context.getCurrentContext().setImh(true);
					Context.getCurrentContext().setImhCookie(cookie);
					setResult(RESULT_OK);
					finish();
				}
			}
		});
		// Drop an earlier session's cookie, so only the one that this sign-in sets is taken.
		CookieManager.getInstance().removeSessionCookies(null);
		webView.loadUrl(url);
	}

	/**
	 * Returns the value of the session cookie for the url, or null when it is not set.
	 */
	private String getSessionCookie(String url) {
		// getCookie returns all cookies for the url as one "name=value; name=value" string, or
		// null when there are none.
		String cookies = CookieManager.getInstance().getCookie(url);
		if (cookies != null) {
			for (String cookie : cookies.split(";")) {
				cookie = cookie.trim();
				// The "=" in the prefix keeps a longer name that merely starts with COOKIE_NAME
				// from matching.
				if (cookie.startsWith(COOKIE_NAME + "=")) {
					// For "a=1; _cotweet_session=xyz", the split and trim give
					// "_cotweet_session=xyz", and this returns "xyz".
					return cookie.substring(COOKIE_NAME.length() + 1);
				}
			}
		}
		return null;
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
