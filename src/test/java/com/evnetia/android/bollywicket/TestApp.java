package com.evnetia.android.bollywicket;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.evnetia.android.bollywicket.view.LoginActivity;

import org.robolectric.Robolectric;

import standin.Host;
import standin.StartApp;

/** The app as a person starts it: from the launcher, against the stand-in, under the host. */
public final class TestApp {
	public static final String USER = "demo";
	public static final String PASSWORD = "demo1234";

	private TestApp() {
	}

	public static LoginActivity start() throws Exception {
		Host.setUp();
		return (LoginActivity) StartApp.launch();
	}

	/** Signs in with typed credentials and waits for the favourites view with the channel carousel. */
	public static LoginActivity signIn() throws Exception {
		LoginActivity login = start();
		((EditText) login.findViewById(R.id.edit_username)).setText(USER);
		((EditText) login.findViewById(R.id.edit_passwd)).setText(PASSWORD);
		login.findViewById(R.id.button_authenticate).performClick();
		assertTrue("favourites view after sign-in", Host.runUntil(30000,
				() -> login.findViewById(R.id.favorites_view).getVisibility() == View.VISIBLE));
		return login;
	}

	/** Opens the next activity that the given one started, as the platform would. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T follow(Activity from, Class<T> expected) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		while (intent != null && !expected.getName().equals(intent.getComponent().getClassName())) {
			intent = shadowOf(from).getNextStartedActivity();
		}
		assertTrue("started " + expected.getSimpleName(), intent != null);
		return Robolectric.buildActivity(expected, intent).setup().get();
	}
}
