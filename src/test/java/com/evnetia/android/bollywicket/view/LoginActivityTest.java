/*
 * Drives LoginActivity under Robolectric through the first-run help pager, sign-in, failed
 * sign-in, a relaunch with stored credentials, carousel browsing, logout, an unsupported country
 * and a stale token. Each test checks both the screen and the requests Server recorded.
 * TestApp.start and TestApp.signIn create the activity, and Host.runUntil waits for work that
 * finishes off the main thread. The helpers at the end read the newest recorded request for an
 * action, test which image an ImageSwitcher holds, and wait for a particular started activity.
 * Whether a sign-in was kept is read back through PrefUtils.
 */
package com.evnetia.android.bollywicket.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.Menu;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.TextView;

import com.evnetia.android.bollywicket.R;
import com.evnetia.android.bollywicket.TestApp;
import com.evnetia.android.bollywicket.http.request.HttpLogoutRequestData;
import com.evnetia.android.bollywicket.util.PrefUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

import standin.Host;
import standin.Server;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

	/**
	 * Application context used only for PrefUtils lookups, so the stored username and token can be
	 * checked after the activity has acted.
	 */
	private final Context app = RuntimeEnvironment.getApplication();

	@Test
	public void startShowsLoginFormAndHelpPagerOnFirstRun() throws Exception {
		// A fresh start shows the credential form and, on a first run, also starts HelpActivity,
		// which TestApp.follow opens from the started intent.
		LoginActivity login = TestApp.start();
		for (int id : new int[] { R.id.edit_username, R.id.edit_passwd, R.id.button_authenticate }) {
			assertTrue(login.findViewById(id).isShown());
		}
		HelpActivity help = TestApp.follow(login, HelpActivity.class);
		Button next = (Button) help.findViewById(R.id.right_button);
		int[] images = { R.drawable.help_1, R.drawable.help_2, R.drawable.help_3, R.drawable.help_4, R.drawable.help_5,
				R.drawable.help_6, R.drawable.help_7, R.drawable.help_8, R.drawable.help_9 };
		// Each click of the right button advances one image, and the click on the ninth finishes
		// the pager, which is checked after the loop.
		for (int i = 0; i < images.length; i++) {
			assertTrue("shows help_" + (i + 1), shows((ImageSwitcher) help.findViewById(R.id.help_imageswitcher), images[i]));
			// For i = 8, the last index of nine images, the label must be Done; for 0 to 7 it must
			// be Next.
			assertEquals(help.getString(i == images.length - 1 ? R.string.label_done : R.string.label_next), next.getText());
			next.performClick();
		}
		assertTrue(help.isFinishing());

		// A second pager, built directly, checks that the middle button closes it at once without
		// paging through.
		HelpActivity again = Robolectric.buildActivity(HelpActivity.class).setup().get();
		again.findViewById(R.id.middle_button).performClick();
		assertTrue(again.isFinishing());
	}

	@Test
	public void signInWithTypedCredentialsShowsTheCarousel() throws Exception {
		// The item right after the selected one is found by child index in the gallery, not by
		// adapter position.
		LoginActivity login = TestApp.signIn();
		Gallery gallery = (Gallery) login.findViewById(R.id.gallery_channels);
		assertEquals("News One", ((TextView) gallery.getSelectedView()).getText());
		assertEquals("Cinema Plus", ((TextView) gallery.getChildAt(gallery.indexOfChild(gallery.getSelectedView()) + 1)).getText());
		assertNotNull("logo of the selected channel", ((ImageView) login.findViewById(R.id.icon_channel)).getDrawable());
		// Key n of the sign-in request carries the username, tying the carousel to this
		// getDetailsBulk call.
		assertEquals(TestApp.USER, last("getDetailsBulk").get("n"));
	}

	@Test
	public void emptyFieldsAndWrongPasswordGiveTheirMessages() throws Exception {
		LoginActivity login = TestApp.start();
		// Counted before the click: with an empty password the form must be rejected locally, so
		// the count must not grow.
		int sent = Server.received("getDetailsBulk").size();
		((EditText) login.findViewById(R.id.edit_username)).setText(TestApp.USER);
		login.findViewById(R.id.button_authenticate).performClick();
		assertEquals(login.getString(R.string.err_msg_invalid_user_credentials), ShadowToast.getTextOfLatestToast());
		assertEquals(sent, Server.received("getDetailsBulk").size());

		// Cleared so the wait below sees only the toast from the wrong-password attempt, which
		// comes after the server answers.
		ShadowToast.reset();
		((EditText) login.findViewById(R.id.edit_passwd)).setText("wrong");
		login.findViewById(R.id.button_authenticate).performClick();
		assertTrue(Host.runUntil(20000, () -> ShadowToast.getTextOfLatestToast() != null));
		assertEquals(login.getString(R.string.err_msg_invalid_user_credentials), ShadowToast.getTextOfLatestToast());
		// Key p carries the typed password, showing the wrong one was sent to the server rather
		// than rejected locally.
		assertEquals("wrong", last("getDetailsBulk").get("p"));
		assertTrue(login.findViewById(R.id.button_authenticate).isShown());
		// Nothing is stored after a failed sign-in, so a later launch has no username to use.
		assertNull(PrefUtils.getUsername(app));
	}

	@Test
	public void secondLaunchSignsInWithStoredCredentials() throws Exception {
		LoginActivity first = TestApp.signIn();
		// Drains every intent the first run started, so the final assertion sees only what the
		// second launch starts.
		while (shadowOf(first).getNextStartedActivity() != null) {
			// the first run's help pager
		}
		int sent = Server.received("getDetailsBulk").size();
		LoginActivity again = TestApp.start();
		// No typing here: the stored credentials must produce one more getDetailsBulk request
		// carrying the saved password, and the favourites view appears.
		assertTrue(Host.runUntil(20000, () -> again.findViewById(R.id.favorites_view).isShown()));
		assertEquals(sent + 1, Server.received("getDetailsBulk").size());
		assertEquals(TestApp.PASSWORD, last("getDetailsBulk").get("p"));
		assertNull("help only on the first run", shadowOf(again).getNextStartedActivity());
	}

	@Test
	public void browsingTheCarouselSelectsTheNextChannel() throws Exception {
		LoginActivity login = TestApp.signIn();
		Gallery gallery = (Gallery) login.findViewById(R.id.gallery_channels);
		ImageView icon = (ImageView) login.findViewById(R.id.icon_channel);
		// Kept to check that the logo is replaced by a different drawable object after the
		// selection moves.
		Object logo = icon.getDrawable();
		// A scroll ends by selecting the centred item; under the host, text measures about a pixel per character,
		// so the items overlap (negative default spacing) and a scroll keeps its centre: select as its end does.
		gallery.setSelection(gallery.getSelectedItemPosition() + 1);
		// Runs the queued selection callbacks so the selected view, its colour and the icon are
		// updated before the checks.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Cinema Plus", ((TextView) gallery.getSelectedView()).getText());
		assertEquals(Color.WHITE, ((TextView) gallery.getSelectedView()).getCurrentTextColor());
		assertNotSame(logo, icon.getDrawable());
	}

	@Test
	public void logoutFromTheMenuShowsTheLoginForm() throws Exception {
		LoginActivity login = TestApp.signIn();
		// Read before logout, since logout clears it and the logout request must carry exactly
		// this value.
		String token = PrefUtils.getAccessToken(app);
		// RoboMenu lets the options menu be built and its first item selected without a window, in
		// the order the platform calls them.
		Menu menu = new RoboMenu(login);
		login.onCreateOptionsMenu(menu);
		assertEquals(login.getString(R.string.label_logout), menu.getItem(0).getTitle());
		// FEATURE_OPTIONS_PANEL routes the selection the way a tap on the options menu does.
		login.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.getItem(0));
		assertTrue(Host.runUntil(20000, () -> login.findViewById(R.id.button_authenticate).isShown()));
		assertEquals(token, last("logout").get("access_token"));
		assertNull(PrefUtils.getUsername(app));
	}

	@Test
	public void countryNotSupportedReturnsToLoginWithItsPopup() throws Exception {
		// Built by hand rather than through TestApp.start, so the credentials can be typed and the
		// country flag set before the click; Host.setUp comes first.
		Host.setUp();
		ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
		LoginActivity login = controller.get();
		((EditText) login.findViewById(R.id.edit_username)).setText(TestApp.USER);
		((EditText) login.findViewById(R.id.edit_passwd)).setText(TestApp.PASSWORD);
		// Cleared in finally, so a failing wait still leaves the account marked supported
		// afterwards.
		Server.markCountryUnsupported(TestApp.USER, true);
		Intent relaunch;
		try {
			login.findViewById(R.id.button_authenticate).performClick();
			relaunch = waitForStarted(login, LoginActivity.class);
		} finally {
			Server.markCountryUnsupported(TestApp.USER, false);
		}
		// The activity relaunches itself with CLEAR_TOP instead of showing the message in place;
		// the message appears only once that intent is delivered.
		assertTrue((relaunch.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		controller.pause().newIntent(relaunch).resume(); // singleTop: the platform pauses it, hands it the intent, resumes it
		assertEquals(login.getString(R.string.error_msg_count_not_support), ShadowToast.getTextOfLatestToast());
		assertTrue(login.findViewById(R.id.button_authenticate).isShown());
		assertNull(PrefUtils.getUsername(app));
	}

	@Test
	public void invalidTokenSignsInAgainOnceAndRetries() throws Exception {
		LoginActivity login = TestApp.signIn();
		String token = PrefUtils.getAccessToken(app);
		// Logging the current token out through a separate request makes it stale, so the
		// activity's next call with it fails; the test requires status 0 from this request.
		HttpLogoutRequestData elsewhere = new HttpLogoutRequestData();
		elsewhere.accessToken = token;
		elsewhere.respFormat = "xml";
		assertEquals(0, elsewhere.sendHttpRequestData("https://www.videoservice.example").status);
		// Counted after the token went stale, so the differences below count only the play
		// attempt.
		int logins = Server.received("getDetailsBulk").size(), plays = Server.received("getVideoUrl").size();

		login.findViewById(R.id.button_play).performClick();
		// Done once two getVideoUrl requests have arrived, the stale one and the retry, and the
		// attempt has produced either a toast or a started activity.
		assertTrue(Host.runUntil(20000, () -> Server.received("getVideoUrl").size() == plays + 2 && ShadowToast.shownToastCount()
				+ (shadowOf(login).peekNextStartedActivity() == null ? 0 : 1) > 0));
		// Exactly one extra sign-in: the retry happens once, not in a loop.
		assertEquals(logins + 1, Server.received("getDetailsBulk").size());
		// The request at index plays is the first of this attempt and carries the old token; the
		// last carries the new one, which is also what PrefUtils now stores.
		assertEquals(token, Server.received("getVideoUrl").get(plays).get("access_token"));
		assertNotEquals(token, last("getVideoUrl").get("access_token"));
		assertEquals(PrefUtils.getAccessToken(app), last("getVideoUrl").get("access_token"));
		assertTrue("still signed in", login.findViewById(R.id.favorites_view).isShown());
	}

	/**
	 * Throws IndexOutOfBoundsException when nothing was received for the action, so it is called
	 * only after a request is known to have gone out.
	 */
	private static Map<String, String> last(String action) {
		List<Map<String, String>> l = Server.received(action);
		return l.get(l.size() - 1);
	}

	/** Robolectric's ViewAnimator shadow keeps its own displayed child, so the image set last may sit in either child. */
	private static boolean shows(ImageSwitcher switcher, int image) {
		// Matches by the resource id the drawable was created from; a child without a drawable is
		// skipped.
		for (int i = 0; i < switcher.getChildCount(); i++) {
			Drawable d = ((ImageView) switcher.getChildAt(i)).getDrawable();
			if (d != null && shadowOf(d).getCreatedFromResId() == image) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Consumes started intents one per poll: intents for other classes are discarded, and the
	 * first matching one is returned; fails the test after 20 s.
	 */
	private static Intent waitForStarted(LoginActivity from, Class<?> expected) {
		// One-element array so the lambda can hand the intent back out.
		Intent[] started = new Intent[1];
		assertTrue(Host.runUntil(20000, () -> {
			started[0] = shadowOf(from).getNextStartedActivity();
			return started[0] != null && expected.getName().equals(started[0].getComponent().getClassName());
		}));
		return started[0];
	}
}
