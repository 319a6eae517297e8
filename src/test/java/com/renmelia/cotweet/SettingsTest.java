/*
 * Robolectric test of Settings, reached through Workspace. The test writes the domain and
 * request-logging preferences, leaves Settings, and checks that the current Context took them. It
 * then refreshes the inbox and checks that the request log file appears and that the answer came
 * from the new domain. Finally it checks that a fresh init reads the connection setting that
 * Settings wrote.
 */
package com.renmelia.cotweet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.preference.PreferenceManager;

import com.renmelia.cotweet.api.Context;
import com.renmelia.cotweet.api.Message;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	@Test
	public void leavingSettingsAppliesThemAndLoggingWritesTheLogFile() {
		AppRunner app = AppRunner.signedIn();
		shadowOf(app.current()).clickMenuItem(R.id.workspaces);
		app.waitFor(Workspace.class).findViewById(R.id.settings_button).performClick();
		Settings settings = app.waitFor(Settings.class);
		Context context = Context.getCurrentContext();
		// The session runs secure while the setting, as the stand-in needs, says plain HTTP.
		context.setUsesSecureConnection(true);
		PreferenceManager.getDefaultSharedPreferences(settings).edit()
				.putString("cotweetDomain", "mobileapi.socialhub.example")
				.putBoolean("cotweetRequestLogging", true).commit();
		settings.onBackPressed();
		app.waitFor(Workspace.class);
		// The domain, the plain connection and the logging flag all reach the shared Context once
		// Settings closes.
		assertEquals("mobileapi.socialhub.example", context.getApiDomain());
		assertFalse(context.getUsesSecureConnection());
		assertTrue(context.getRequestLogging());

		app.current().onBackPressed();
		shadowOf(app.waitFor(Messages.class)).clickMenuItem(R.id.refresh);
		File logFolder = new File(context.getStoragePath("log"));
		// Logging writes files into the "log" storage folder. The first file name starts with the
		// request's type name.
		app.until(() -> logFolder.list().length > 0);
		assertTrue(logFolder.list()[0].startsWith("MessagesRequest_"));
		// the answer is posted before its log is written; asked of the new domain with the
		// account's Basic credentials, it holds the workgroup's inbox
		app.run(0);
		// app.run(0) lets the posted answer reach the list. The first row's id, 1001, shows that
		// the inbox came back from the new domain.
		assertEquals(1001, ((Message) app.messageList().getItemAtPosition(0)).getId());
		// the next start reads the secure connection under the name Settings writes
		assertFalse(SocialEngageApplication.getInstance().init().getUsesSecureConnection());
	}
}
