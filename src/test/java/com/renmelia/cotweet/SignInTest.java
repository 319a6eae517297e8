/*
 * Robolectric tests of signing in. They cover saved credentials, the no-network dialog, password
 * sign-in with the credentials saved, the error on a wrong password, and the IMH path. In the IMH
 * path a session cookie set by the IMH page lets LoginWebView load the user context, and a refused
 * cookie shows a security message and is not reused. The cookie tests post to the IMH domain
 * themselves and call the WebView client's onPageFinished directly, as the page would.
 */
package com.renmelia.cotweet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

	/**
	 * Runs before every test in the class, so each one starts from the same setup.
	 */
	@Before
	public void standIn() {
		AppRunner.useStandIn();
	}

	@Test
	public void savedCredentialsOpenTheDefaultWorkgroupsInbox() {
		AppRunner app = AppRunner.signedIn();
		ListView list = (ListView) app.current().findViewById(R.id.message_list);
		// The adapter may not exist yet, so the null check comes before the count.
		app.until(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
	}

	@Test
	public void noNetworkOffersTryAgainAndExit() {
		ConnectivityManager cm = (ConnectivityManager) SocialEngageApplication.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network makes the app see no connection when Loading starts.
		shadowOf(cm).setActiveNetworkInfo(null);
		AppRunner app = AppRunner.launch(Loading.class).run(2000);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.current().getString(R.string.no_network), shadowOf(dialog).getTitle().toString());
		assertEquals(app.current().getString(R.string.try_again), dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		assertEquals(app.current().getString(R.string.exit), dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
	}

	private static void signIn(Login login, String email, String password) {
		((EditText) login.findViewById(R.id.email)).setText(email);
		EditText passwordField = (EditText) login.findViewById(R.id.password);
		passwordField.setText(password);
		// Enter on the password field submits the form; no sign-in button is pressed.
		passwordField.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
	}

	@Test
	public void rightPasswordOpensTheInboxAndSavesTheCredentials() {
		AppRunner app = AppRunner.launch(Login.class);
		signIn(app.current(Login.class), StubServer.seedEmail(), StubServer.seedPassword());
		app.waitFor(Messages.class);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app.current());
		// The credentials are kept in the default shared preferences under these two keys.
		assertEquals(StubServer.seedEmail(), prefs.getString("cotweetUsername", null));
		assertEquals(StubServer.seedPassword(), prefs.getString("cotweetPassword", null));
	}

	@Test
	public void wrongPasswordSaysCouldNotSignIn() {
		AppRunner app = AppRunner.launch(Login.class);
		signIn(app.current(Login.class), StubServer.seedEmail(), "wrong");
		String couldNotSignIn = app.current().getString(R.string.could_not_sign_in);
		// The wait ends only when the latest alert's title is could_not_sign_in. The screen must
		// still be Login afterwards.
		app.until(() -> couldNotSignIn.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
		assertTrue(app.current() instanceof Login);
	}

	@Test
	public void imhSessionCookieTurnsImhOnAndLoadsTheUserContext() throws Exception {
		AppRunner app = AppRunner.launch(Login.class);
		app.current().findViewById(R.id.textview_imh_signin).performClick();
		LoginWebView web = app.waitFor(LoginWebView.class);
		// What the user does on the IMH page: sign in there, which sets the session cookie.
		String page = "http://" + com.renmelia.cotweet.api.Context.API_DOMAIN_IMH + "/";
		// Posts the seed email and password as a form body, outside the WebView, so that the
		// server answers with a session cookie.
		HttpURLConnection post = (HttpURLConnection) new URL(page).openConnection();
		post.setDoOutput(true);
		try (OutputStream out = post.getOutputStream()) {
			out.write(("email=" + StubServer.seedEmail() + "&password=" + StubServer.seedPassword()).getBytes(StandardCharsets.UTF_8));
		}
		// Header keys start at index 1 because index 0 is the status line, whose key is null. The
		// loop ends at the first null key.
		for (int i = 1; post.getHeaderFieldKey(i) != null; i++) {
			if (post.getHeaderFieldKey(i).equalsIgnoreCase("Set-Cookie")) {
				// Copies each Set-Cookie header into the WebView cookie store for the page, where
				// LoginWebView looks for the session.
				CookieManager.getInstance().setCookie(page, post.getHeaderField(i));
			}
		}
		WebView webView = (WebView) web.findViewById(R.id.webView1);
		// Signals a finished page load as the WebView would; that is when LoginWebView reads the
		// cookie.
		shadowOf(webView).getWebViewClient().onPageFinished(webView, page);
		app.waitFor(Messages.class);
		// The IMH sign-in switches the current context to IMH.
		assertTrue(com.renmelia.cotweet.api.Context.getCurrentContext().isImh());
		// no empty email and password are saved for the next start to sign in with
		assertFalse(PreferenceManager.getDefaultSharedPreferences(app.current()).contains("cotweetUsername"));
	}

	@Test
	public void aRefusedUserContextShowsTheSecurityMessage() {
		AppRunner app = AppRunner.launch(Login.class);
		app.current().findViewById(R.id.textview_imh_signin).performClick();
		LoginWebView web = app.waitFor(LoginWebView.class);
		// a session cookie that the server does not know: it refuses the user context (302)
		String page = "http://" + com.renmelia.cotweet.api.Context.API_DOMAIN_IMH + "/";
		// A session value the server does not recognise, so the user-context request is refused.
		CookieManager.getInstance().setCookie(page, "_cotweet_session=expired");
		WebView webView = (WebView) web.findViewById(R.id.webView1);
		shadowOf(webView).getWebViewClient().onPageFinished(webView, page);
		String security = app.current().getString(R.string.could_not_sign_in_security_message);
		// No dialog may exist yet, so the null check comes before the message is read.
		app.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& security.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
		assertTrue(app.current() instanceof Login);

		// the refused cookie is not taken again: the page waits for a new sign-in
		app.current().findViewById(R.id.textview_imh_signin).performClick();
		LoginWebView again = app.waitFor(LoginWebView.class);
		WebView page2 = (WebView) again.findViewById(R.id.webView1);
		// The refused cookie is still in the store. Finishing the page again must leave the new
		// LoginWebView open rather than retry with it.
		shadowOf(page2).getWebViewClient().onPageFinished(page2, page);
		assertFalse(again.isFinishing());
	}
}
