/*
 * Robolectric tests of the launch path. A fresh start of Loading must end on Login with its email
 * field and sign-in link. Back on a signed-in inbox must finish that inbox instead of returning to
 * an earlier screen.
 */
package com.renmelia.cotweet;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoadingTest {

	@Test
	public void freshStartOpensLoginAfterTheRatingCheck() {
		Login login = AppRunner.launch(Loading.class).waitFor(Login.class);
		assertNotNull(login.findViewById(R.id.email));
		assertNotNull(login.findViewById(R.id.textview_imh_signin));
	}

	@Test
	public void backOnTheInboxLeavesTheApp() {
		AppRunner app = AppRunner.signedIn();
		app.current().onBackPressed();
		app.run(2500);
		// no splash under the inbox to sign in again
		assertTrue(app.current() instanceof Messages);
		// The inbox is still current after app.run(2500) but is finishing, which means the app is
		// closing.
		assertTrue(app.current().isFinishing());
	}
}
