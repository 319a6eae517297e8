/*
 * Checks the two ways to sign out: the workspace screen's button and the Settings menu's item.
 * Each run starts signed in, opens Workspace through the menu and signs out, then expects Login on
 * screen with the saved username and password keys gone from the default preferences.
 */
package com.renmelia.cotweet;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SignOutTest {

	private static Workspace openWorkspace(AppRunner app) {
		shadowOf(app.current()).clickMenuItem(R.id.workspaces);
		return app.waitFor(Workspace.class);
	}

	/**
	 * Waits for Login first, so the preferences are read only after sign-out has run.
	 */
	private static void assertSignedOut(AppRunner app) {
		app.waitFor(Login.class);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app.current());
		assertFalse(prefs.contains("cotweetUsername"));
		assertFalse(prefs.contains("cotweetPassword"));
	}

	@Test
	public void workspaceSignOutButtonDropsTheCredentials() {
		AppRunner app = AppRunner.signedIn();
		openWorkspace(app).findViewById(R.id.workspace_signout).performClick();
		assertSignedOut(app);
		// Back on Login leaves the app: no signed-out screen is under it
		app.current().onBackPressed();
		// Lets the back press be handled before the screen is checked again.
		app.run(500);
		assertTrue(app.current() instanceof Login);
	}

	@Test
	public void settingsMenuSignOutDropsTheCredentials() {
		AppRunner app = AppRunner.signedIn();
		openWorkspace(app).findViewById(R.id.settings_button).performClick();
		shadowOf(app.waitFor(Settings.class)).clickMenuItem(R.id.signout);
		assertSignedOut(app);
	}
}
