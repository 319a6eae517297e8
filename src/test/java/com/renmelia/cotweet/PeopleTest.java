/*
 * Robolectric tests of Profile as opened from a message's sender or from a mention. They check the
 * profile's details, the picture viewer and the reply and direct-message drafts. They also check
 * that Relationships can unfollow and follow and that the list keeps its state when the network
 * fails. The helpers profileOf and followingText wait on what the screen shows rather than on a
 * fixed delay. compose reads Compose's opening text and closes it, so that each menu action can be
 * checked in turn.
 */
package com.renmelia.cotweet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.renmelia.cotweet.api.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PeopleTest {

	/** Opens the inbox message at the position in MessageDetails. */
	private static MessageDetails openMessage(AppRunner app, int position) {
		app.tap(app.messageList(), position);
		return app.waitFor(MessageDetails.class);
	}

	/** Waits until Profile shows the server's answer about the user. */
	private static Profile profileOf(AppRunner app, String username) {
		Profile profile = app.waitFor(Profile.class);
		LinearLayout metadata = (LinearLayout) profile.findViewById(R.id.metadata);
		// A profile can show before the server's answer arrives. The wait requires metadata rows
		// that are shown and a username equal to the expected one.
		app.until(() -> metadata.getChildCount() > 0 && metadata.isShown() && username.equals(text(profile, R.id.username)));
		return profile;
	}

	private static String text(android.app.Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** The text Compose opens with, and after "|" the in-reply-to line when it shows. */
	private static String compose(AppRunner app) {
		Compose compose = app.waitFor(Compose.class);
		TextView inReplyTo = (TextView) compose.findViewById(R.id.in_reply_to_text);
		// A reply gives "@user |@user", with the in-reply-to line shown. A direct message gives "d
		// user |", where the line is hidden and contributes nothing.
		String text = ((EditText) compose.findViewById(R.id.compose_editor)).getText() + "|" + (inReplyTo.isShown() ? inReplyTo.getText() : "");
		compose.finish();
		// Finishing Compose returns to Profile, so the next menu click lands on the profile again.
		app.waitFor(Profile.class);
		return text;
	}

	@Test
	public void aSendersProfileShowsDetailsPictureReplyAndLinks() {
		AppRunner app = AppRunner.signedIn();
		MessageDetails details = openMessage(app, 0);
		details.findViewById(R.id.info_button).performClick();
		Profile profile = profileOf(app, "alice_hikes");
		assertEquals("Alice Moreno", text(profile, R.id.name));
		// The joined line is the joined_on string, a space, then the date formatted as weekday,
		// month, day and year.
		assertEquals(profile.getString(R.string.joined_on) + " Sat, Jan 03 2009", text(profile, R.id.joined));
		String screen = app.visibleText();
		assertTrue(screen, screen.contains("Denver, CO") && screen.contains("Weekend hiker, mountain lakes."));
		// rows: description, location, web, updates; the web row opens the browser
		((LinearLayout) profile.findViewById(R.id.metadata)).getChildAt(2).performClick();
		Intent browser = shadowOf(profile).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://alice.example/blog", browser.getDataString());
		// the bio row opens only the link in its text
		((LinearLayout) profile.findViewById(R.id.metadata)).getChildAt(0).performClick();
		assertEquals("http://alice.example/trips", shadowOf(profile).getNextStartedActivity().getDataString());

		profile.findViewById(R.id.avatar).performClick();
		ImageViewer viewer = app.waitFor(ImageViewer.class);
		// The viewer receives the picture's large variant through the "imageUrl" extra.
		assertTrue(viewer.getIntent().getStringExtra("imageUrl").endsWith("/img/p501_large.png"));
		ImageView image = (ImageView) viewer.findViewById(R.id.image);
		// The picture arrives after the viewer opens, so the test waits for a drawable.
		app.until(() -> image.getDrawable() != null);
		viewer.finish();
		app.waitFor(Profile.class);

		shadowOf(profile).clickMenuItem(R.id.reply);
		assertEquals("@alice_hikes |@alice_hikes", compose(app));
		shadowOf(profile).clickMenuItem(R.id.direct_message);
		assertEquals("d alice_hikes |", compose(app));

		// the mention in the message text opens the mentioned account, not the sender
		profile.finish();
		app.waitFor(MessageDetails.class);
		WebView web = (WebView) details.findViewById(R.id.message);
		// The non-greedy .*? keeps the first href in the message HTML, which here is the mention
		// link.
		String link = shadowOf(web).getLastLoadDataWithBaseURL().data.replaceAll("(?s).*?href=\"([^\"]+)\".*", "$1");
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link);
		assertEquals("larchmere_help", text(profileOf(app, "larchmere_help"), R.id.name));
	}

	@Test
	public void aFacebookPersonsProfileHasNoRelationships() {
		AppRunner app = AppRunner.signedIn();
		// Position 1 is the second inbox message, whose sender's account has no follow data.
		openMessage(app, 1).findViewById(R.id.info_button).performClick();
		Profile profile = profileOf(app, "hana.berg");
		assertEquals("Hana Berg", text(profile, R.id.name));
		// For this account both the relationships button and the counts are hidden.
		assertEquals(View.GONE, profile.findViewById(R.id.relationships_button).getVisibility());
		assertEquals(View.GONE, profile.findViewById(R.id.counts).getVisibility());
		assertTrue(app.visibleText().contains("female"));
	}

	@Test
	public void relationshipsShowWhoFollowsAndUnfollowThenFollowChangesThem() {
		AppRunner app = AppRunner.signedIn();
		openMessage(app, 0).findViewById(R.id.info_button).performClick();
		Profile profile = profileOf(app, "alice_hikes");
		String mutual = profile.getString(R.string.mutually_following);
		String followsUs = profile.getString(R.string.following_you);
		profile.findViewById(R.id.relationships_button).performClick();
		app.waitFor(Relationships.class);
		// followingText returns "" while the list has no row, so the wait keeps going until the
		// first row shows the mutual text.
		app.until(() -> mutual.equals(followingText(app)));
		assertEquals("larchmere_help", ((TextView) row(app).findViewById(R.id.username)).getText().toString());
		// The follow button is invisible while already following, and the unfollow button is
		// invisible once not following.
		assertEquals(View.INVISIBLE, row(app).findViewById(R.id.follow_button).getVisibility());
		row(app).findViewById(R.id.unfollow_button).performClick();
		app.until(() -> followsUs.equals(followingText(app)));

		// the stand-in keeps it: Relationships opened again shows the same, and follow turns it back
		app.current().findViewById(R.id.done_button).performClick();
		// Done returns to Profile, and reopening Relationships loads the relationship again.
		app.waitFor(Profile.class).findViewById(R.id.relationships_button).performClick();
		app.waitFor(Relationships.class);
		app.until(() -> followsUs.equals(followingText(app)));
		assertEquals(View.INVISIBLE, row(app).findViewById(R.id.unfollow_button).getVisibility());
		row(app).findViewById(R.id.follow_button).performClick();
		app.until(() -> mutual.equals(followingText(app)));

		// with the network gone, the failed refresh closes the dialog on the list as it was
		Context.getCurrentContext().setApiDomain("offline.example");
		row(app).findViewById(R.id.unfollow_button).performClick();
		app.until(() -> !ShadowDialog.getLatestDialog().isShowing());
		// The row still reads as mutual after the failed request.
		assertEquals(mutual, followingText(app));
	}

	/** The first row of Relationships, or null before the list shows one. */
	private static View row(AppRunner app) {
		return ((ListView) app.current().findViewById(R.id.relationships_list)).getChildAt(0);
	}

	private static String followingText(AppRunner app) {
		View row = row(app);
		// Guards against a null row, so the waits above can poll before the list has filled.
		return row == null ? "" : ((TextView) row.findViewById(R.id.following_text)).getText().toString();
	}
}
