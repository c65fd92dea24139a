/*
 * Drives RegisterActivity's registration wizard under Robolectric by typing into its fields and
 * pressing Next or Previous. After each press it reads the header text and the latest toast to
 * learn which step or validation message the activity reached. Each test must call open() first,
 * because Host.setUp starts Server and binds BulkEPGService before the activity exists. The first
 * test walks the checks and the navigation between steps, including the card step that a trial
 * skips. The second test completes a registration, checks the fields Server received in its
 * "register" request, and then signs in with the new account through TestApp.
 */
package com.evnetia.android.bollywicket.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.evnetia.android.bollywicket.R;
import com.evnetia.android.bollywicket.TestApp;
import com.evnetia.android.bollywicket.util.CountryList;
import com.evnetia.android.bollywicket.util.PrefUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import standin.Host;
import standin.Server;

/** RegisterActivity, which nothing in the code starts: opened by intent. */
@RunWith(RobolectricTestRunner.class)
public class RegisterTest {

	/**
	 * Host.setUp runs before buildActivity so that whatever the activity reaches during setup()
	 * (create, start, resume) already exists; setup() returns only once the activity is resumed
	 * and its views can be found.
	 */
	private static RegisterActivity open() {
		Host.setUp();
		return Robolectric.buildActivity(RegisterActivity.class).setup().get();
	}

	private static void type(RegisterActivity register, int id, String text) {
		((EditText) register.findViewById(id)).setText(text);
	}

	private static String header(RegisterActivity register) {
		return ((TextView) register.findViewById(R.id.register_header)).getText().toString();
	}

	/** Presses Next and returns the toast it showed, or null. */
	private static String next(RegisterActivity register) {
		// Clearing the toasts first makes a press that shows no toast return null instead of the
		// message of an earlier press.
		ShadowToast.reset();
		register.findViewById(R.id.button_next).performClick();
		return ShadowToast.getTextOfLatestToast();
	}

	/**
	 * Fills every field of the first step with values that pass all of its checks; only the user
	 * name varies, because Server answers "This user name is taken" for a name it already holds.
	 */
	private static void personalDetails(RegisterActivity register, String user) {
		type(register, R.id.edit_fullname, "Ravi Kumar");
		type(register, R.id.edit_username, user);
		type(register, R.id.edit_passwd, "ravi2024");
		type(register, R.id.edit_cnfpasswd, "ravi2024");
		type(register, R.id.edit_email, "ravi@example.com");
		type(register, R.id.edit_phone, "9800000002");
		type(register, R.id.edit_street, "3 Lake View");
		type(register, R.id.edit_city, "Chennai");
		type(register, R.id.edit_state, "Tamil Nadu");
		type(register, R.id.edit_zip, "600001");
	}

	@Test
	public void wizardStepsAndValidationMessages() {
		RegisterActivity register = open();
		List<String> countries = new ArrayList<String>();
		Spinner country = register.findViewById(R.id.spinner_country);
		// Reads the country objects from the spinner's adapter; indexOf and lastIndexOf of the
		// last name agree only if that name appears once, which is what the assertion below
		// checks.
		for (int i = 0; i < country.getCount(); i++) countries.add(((CountryList.Country) country.getItemAtPosition(i)).countryName);
		String last = countries.get(countries.size() - 1);
		assertEquals("each country once", countries.indexOf(last), countries.lastIndexOf(last));

		// With every field still empty, the full-name check is the first to fail, so its message
		// is the one shown.
		assertEquals("Please enter your full name", next(register));
		personalDetails(register, "ravi");
		// A four-letter password with no digit fails the length-and-digit rule; each later step
		// repairs one field, so the next check in order is the one that fails.
		type(register, R.id.edit_passwd, "ravi");
		assertEquals("The password needs at least 6 letters or digits, one of them a digit", next(register));
		type(register, R.id.edit_passwd, "ravi2025");
		assertEquals("The passwords do not match", next(register));
		type(register, R.id.edit_passwd, "ravi2024");
		// Once the passwords match, an address with no top-level domain is the remaining fault and
		// is refused.
		type(register, R.id.edit_email, "ravi@example");
		assertEquals("Please enter a valid email address", next(register));
		type(register, R.id.edit_email, "ravi@example.com");
		// Every failed Next kept the wizard on its first step, so the header has not changed yet.
		assertEquals("Personal Details", header(register));

		next(register);
		assertEquals("Video Preferences", header(register));
		// Previous is shown from the second step on and hidden again on the first.
		assertEquals(View.VISIBLE, register.findViewById(R.id.button_prev).getVisibility());
		register.findViewById(R.id.button_prev).performClick();
		assertEquals("Personal Details", header(register));
		assertEquals(View.INVISIBLE, register.findViewById(R.id.button_prev).getVisibility());

		// The first press leaves Personal Details and the second leaves Video Preferences, which
		// needs no input.
		next(register);
		next(register);
		assertEquals("Subscriptions", header(register));
		((RadioButton) register.findViewById(R.id.radioMonthly)).setChecked(true);
		next(register);
		assertEquals("Credit Card Details", header(register));
		// Pressing Next with an empty card number shows the card message and stays on the card
		// step.
		assertEquals("Please enter a valid card number", next(register));
		type(register, R.id.edit_cardnumber, "4111111111111111");
		next(register);
		assertEquals("Custom Information", header(register));
		// On the last step the Next button reads Finish instead of Next.
		assertEquals("Finish", ((TextView) register.findViewById(R.id.button_next)).getText());
		register.findViewById(R.id.button_prev).performClick();
		assertEquals("Credit Card Details", header(register));

		// Going back to Subscriptions and choosing the trial makes Next jump straight to Custom
		// Information, and Previous comes back the same way, so the card step is skipped in both
		// directions.
		register.findViewById(R.id.button_prev).performClick();
		((RadioButton) register.findViewById(R.id.radioTrial)).setChecked(true);
		next(register);
		assertEquals("a trial needs no card", "Custom Information", header(register));
		register.findViewById(R.id.button_prev).performClick();
		assertEquals("Subscriptions", header(register));
	}

	@Test
	public void registeredAccountCanSignIn() throws Exception {
		RegisterActivity register = open();
		// The nanoTime suffix gives a name that Server has not seen in this JVM, since its
		// accounts outlive each test.
		String user = "ravi" + System.nanoTime();
		personalDetails(register, user);
		next(register);
		next(register);
		((RadioButton) register.findViewById(R.id.radioMonthly)).setChecked(true);
		next(register);
		type(register, R.id.edit_cardnumber, "4111111111111111");
		next(register);
		// This is the Finish press. The registration completes off the main thread, so runUntil
		// keeps running the main looper until the activity finishes, for at most 10 s.
		register.findViewById(R.id.button_next).performClick();
		assertTrue("registered", Host.runUntil(10000, register::isFinishing));
		// Takes the newest register request, because earlier tests in the same JVM may also have
		// registered.
		List<Map<String, String>> registrations = Server.received("register");
		Map<String, String> sent = registrations.get(registrations.size() - 1);
		assertEquals(user, sent.get("n"));
		// The typed full name reaches Server split at the space into fn and ln.
		assertEquals("Ravi", sent.get("fn"));
		assertEquals("Kumar", sent.get("ln"));
		assertEquals("4111111111111111", sent.get("cn"));
		// A successful registration leaves an access token in the preferences.
		assertTrue(PrefUtils.getAccessToken(register) != null);

		TestApp.signIn(user, "ravi2024");
	}
}
