/*
 * Runs no assertions, but the order matters: useStandIn and any saved credentials come before
 * Loading is launched, and six seconds of app time pass before the screen is printed and saved.
 */
package com.renmelia.cotweet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: launches Loading, the launcher activity, lets the app run until its screen settles,
 * prints the activity on screen and its text, and writes target/screen.png. The server stand-in
 * answers the app. Given -Demail=... -Dpassword=..., they are saved as a returning user's
 * credentials first, so the app signs in. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		AppRunner.useStandIn();
		if (System.getProperty("email") != null) {
			// A missing password property is saved as empty, so only the email property is needed.
			AppRunner.saveCredentials(System.getProperty("email"), System.getProperty("password", ""));
		}
		AppRunner app = AppRunner.launch(Loading.class).run(6000);
		System.out.println("On screen: " + app.current().getClass().getSimpleName());
		System.out.println(app.visibleText());
		app.png("target/screen.png");
		System.out.println("Screen written to target/screen.png");
	}
}
