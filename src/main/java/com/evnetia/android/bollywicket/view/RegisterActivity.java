/*
 * Runs a multi-step registration wizard inside one activity. Five LinearLayout panels share the
 * screen, and the integer currentView decides which one is shown. The Next and Previous buttons
 * move currentView along a fixed path, and updateUi redraws the screen after each move. Next
 * checks the personal panel and the card panel before it advances, and choosing the trial radio
 * button skips the card step in both directions. On the last step Next is relabelled and calls
 * registerUser, which passes mRegisterUser to an HttpManager. That callback builds the request
 * from getRegistrationData, shows a progress dialog, and on a response either stores the access
 * token and finishes or shows an error toast.
 */
package com.evnetia.android.bollywicket.view;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.evnetia.android.bollywicket.R;
import com.evnetia.android.bollywicket.http.HCommonUtils;
import com.evnetia.android.bollywicket.http.HDefines;
import com.evnetia.android.bollywicket.http.HttpManager;
import com.evnetia.android.bollywicket.http.HttpManagerFunction;
import com.evnetia.android.bollywicket.http.HttpRequestData;
import com.evnetia.android.bollywicket.http.HttpResponseData;
import com.evnetia.android.bollywicket.http.HttpStopObject;
import com.evnetia.android.bollywicket.http.data.RegistrationData;
import com.evnetia.android.bollywicket.http.request.HttpRegisterRequestData;
import com.evnetia.android.bollywicket.http.response.HttpRegisterResponseData;
import com.evnetia.android.bollywicket.register.validator.CreditCardDetailsValidator;
import com.evnetia.android.bollywicket.register.validator.PersonalDetailsValidator;
import com.evnetia.android.bollywicket.register.validator.ValidationResult;
import com.evnetia.android.bollywicket.util.CountryList;
import com.evnetia.android.bollywicket.util.PrefUtils;
import com.evnetia.android.bollywicket.view.adapter.CountryListAdapter;
import com.evnetia.sdk.Logger;

public class RegisterActivity extends Activity {

	private TextView registerHeader;
	private LinearLayout personalInfoLayout;
	private LinearLayout videoPrefsLayout;
	private LinearLayout subscriptionsLayout;
	private LinearLayout creditInfoLayout;
	private LinearLayout moreInfoLayout;

	/**
	 * Step indices held in currentView. Both click handlers and updateUi switch on these values,
	 * so a new step needs a case in all three switches.
	 */
	private static final int LAYOUT_PERSONAL_INFO = 0;
	private static final int LAYOUT_VIDEO_PREFS = 1;
	private static final int LAYOUT_SUBSCRIPTIONS = 2;
	private static final int LAYOUT_CREDIT_INFO = 3;
	private static final int LAYOUT_MORE_INFO = 4;

	/**
	 * onCreate never calls updateUi, so until the first button press the visible panels and button
	 * labels come from the inflated layout.
	 */
	private int currentView = LAYOUT_PERSONAL_INFO;

	private Spinner cardTypeSpinner;

	private Spinner monthSpinner;
	private Spinner yearSpinner;
	private String accessToken;
	private CountryList countryList;
	/**
	 * Package-private. Both click handlers read it to decide whether the card step lies on the
	 * path.
	 */
	RadioGroup subsGroup;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Remove title bar
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Remove notification bar
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.register);

		// Created before any request can start, so setRequestData can always reset its flag and
		// attach it to the request.
		httpStopper = new HttpStopObject();

		personalInfoLayout = (LinearLayout) findViewById(R.id.personal_details_Layout);

		videoPrefsLayout = (LinearLayout) findViewById(R.id.video_prefs_layout);

		subscriptionsLayout = (LinearLayout) findViewById(R.id.subscription_layout);

		creditInfoLayout = (LinearLayout) findViewById(R.id.credit_info_layout);

		moreInfoLayout = (LinearLayout) findViewById(R.id.more_info_layout);

		cardTypeSpinner = (Spinner) findViewById(R.id.spinner_cardtype);
		monthSpinner = (Spinner) findViewById(R.id.spinner_month);
		yearSpinner = (Spinner) findViewById(R.id.spinner_year);

		subsGroup = (RadioGroup) findViewById(R.id.radioPackage);

		// Each spinner uses register_spinner for both its closed row and its drop-down rows. Its
		// entries come from string arrays, and getRegistrationData later cuts each year string
		// down to its last two characters.
		ArrayAdapter<String> cardTypeAdapter = new ArrayAdapter<String>(this,
				R.layout.register_spinner, getResources().getStringArray(
						R.array.credit_card_types));
		cardTypeAdapter
				.setDropDownViewResource(R.layout.register_spinner);

		ArrayAdapter<String> monthsAdapter = new ArrayAdapter<String>(this,
				R.layout.register_spinner, getResources().getStringArray(
						R.array.months));
		monthsAdapter.setDropDownViewResource(R.layout.register_spinner);

		ArrayAdapter<String> yearsAdapter = new ArrayAdapter<String>(this,
				R.layout.register_spinner, getResources().getStringArray(
						R.array.years));
		yearsAdapter
				.setDropDownViewResource(R.layout.register_spinner);

		cardTypeSpinner.setAdapter(cardTypeAdapter);
		monthSpinner.setAdapter(monthsAdapter);
		yearSpinner.setAdapter(yearsAdapter);

		registerHeader = (TextView) findViewById(R.id.register_header);

		Button nextButton = (Button) findViewById(R.id.button_next);
		nextButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				// The button's current label picks the action. updateUi sets it to label_next on
				// every step but the last, and to label_finish on the last one. registerUser runs
				// only when that label's text equals the literal "Finish".
				String buttonText = (String) ((TextView) v).getText();

				if (buttonText.equals(getResources().getString(
						R.string.label_next))) {

					ValidationResult res = null;
					// A step advances only when its validator succeeds. On failure currentView
					// stays the same and the validator's message is toasted, and updateUi still
					// runs and redraws the same step.
					switch (currentView) {
					case LAYOUT_PERSONAL_INFO: {
						PersonalDetailsValidator validator = new PersonalDetailsValidator();
						res = validator.validate(getApplicationContext(),
								personalInfoLayout);
						if (res.errCode != ValidationResult.VALIDATION_RESULT_SUCCESS) {
							Toast.makeText(getApplicationContext(),
									res.errMessage, Toast.LENGTH_LONG).show();
						} else {
							currentView = LAYOUT_VIDEO_PREFS;
						}
						break;
					}
					case LAYOUT_VIDEO_PREFS:
						currentView = LAYOUT_SUBSCRIPTIONS;
						break;
					// The trial button leads straight to the more-info step. Any other choice,
					// including no choice (getCheckedRadioButtonId returns -1), leads to the card
					// step.
					case LAYOUT_SUBSCRIPTIONS: {

						int checkedRadioButtonId = subsGroup
								.getCheckedRadioButtonId();
						if (checkedRadioButtonId == R.id.radioTrial) {
							currentView = LAYOUT_MORE_INFO;

						} else {
							currentView = LAYOUT_CREDIT_INFO;
						}
						break;
					}
					case LAYOUT_CREDIT_INFO: {
						CreditCardDetailsValidator validator = new CreditCardDetailsValidator();
						res = validator.validate(getApplicationContext(),
								creditInfoLayout);
						if (res.errCode != 0) {
							Toast.makeText(getApplicationContext(),
									res.errMessage, Toast.LENGTH_LONG).show();
						} else {
							currentView = LAYOUT_MORE_INFO;
						}

						break;
					}

					}
					// This switch has no case for the last step, because updateUi relabels the
					// button there and the press takes the "Finish" branch instead.
					updateUi();
				} else if (buttonText.equals("Finish")) {
					registerUser();
				}
			}
		});

		Button prevButton = (Button) findViewById(R.id.button_prev);
		prevButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				// Mirrors the forward path. From the more-info step it goes back to subscriptions
				// for a trial or to the card step otherwise, the same branch Next took. The first
				// step has no case because updateUi hides Previous there.
				switch (currentView) {
				case LAYOUT_VIDEO_PREFS:
					currentView = LAYOUT_PERSONAL_INFO;
					break;
				case LAYOUT_SUBSCRIPTIONS:
					currentView = LAYOUT_VIDEO_PREFS;
					break;
				case LAYOUT_CREDIT_INFO:
					currentView = LAYOUT_SUBSCRIPTIONS;
					break;

				case LAYOUT_MORE_INFO: {
					int checkedRadioButtonId = subsGroup
							.getCheckedRadioButtonId();
					if (checkedRadioButtonId == R.id.radioTrial) {
						currentView = LAYOUT_SUBSCRIPTIONS;

					} else {
						currentView = LAYOUT_CREDIT_INFO;
					}
					break;
				}
				}
				updateUi();
			}
		});

		// The adapter is bound to countryVector, and getRegistrationData later casts the selected
		// item to CountryList.Country.
		countryList = CountryList.getInstance(getApplicationContext());
		CountryListAdapter adapter = new CountryListAdapter(this,
				getApplicationContext(), R.layout.register_spinner,
				countryList.countryVector);
		Spinner countrySpinner = (Spinner) personalInfoLayout
				.findViewById(R.id.spinner_country);
		countrySpinner.setAdapter(adapter);

	}

	/**
	 * Shows exactly one panel and sets the rest to GONE so hidden panels take no space. Previous
	 * becomes INVISIBLE on the first step, which keeps its place in the layout. The Next button's
	 * text set here is what the Next handler reads to choose between advancing and registering.
	 */
	private void updateUi() {
		switch (currentView) {
		case LAYOUT_PERSONAL_INFO:
			registerHeader.setText(getResources().getString(
					R.string.label_personal_details));
			personalInfoLayout.setVisibility(View.VISIBLE);
			videoPrefsLayout.setVisibility(View.GONE);
			subscriptionsLayout.setVisibility(View.GONE);
			creditInfoLayout.setVisibility(View.GONE);
			moreInfoLayout.setVisibility(View.GONE);
			findViewById(R.id.button_prev).setVisibility(View.INVISIBLE);
			((TextView) findViewById(R.id.button_next))
					.setText(getResources()
					.getString(R.string.label_next));
			break;

		case LAYOUT_VIDEO_PREFS:
			registerHeader.setText(getResources()
					.getString(R.string.label_video_prefs));
			personalInfoLayout.setVisibility(View.GONE);
			videoPrefsLayout.setVisibility(View.VISIBLE);
			subscriptionsLayout.setVisibility(View.GONE);
			creditInfoLayout.setVisibility(View.GONE);
			moreInfoLayout.setVisibility(View.GONE);
			findViewById(R.id.button_prev).setVisibility(View.VISIBLE);
			((TextView) findViewById(R.id.button_next))
					.setText(getResources().getString(R.string.label_next));
			break;

		case LAYOUT_SUBSCRIPTIONS:
			registerHeader.setText(getResources().getString(
					R.string.label_subscriptions));
			personalInfoLayout.setVisibility(View.GONE);
			videoPrefsLayout.setVisibility(View.GONE);
			subscriptionsLayout.setVisibility(View.VISIBLE);
			creditInfoLayout.setVisibility(View.GONE);
			moreInfoLayout.setVisibility(View.GONE);
			findViewById(R.id.button_prev).setVisibility(View.VISIBLE);
			((TextView) findViewById(R.id.button_next))
					.setText(getResources()
							.getString(R.string.label_next));
			break;

		case LAYOUT_CREDIT_INFO:
			registerHeader.setText(getResources().getString(
					R.string.label_credit_card_details));
			personalInfoLayout.setVisibility(View.GONE);
			videoPrefsLayout.setVisibility(View.GONE);
			subscriptionsLayout.setVisibility(View.GONE);
			creditInfoLayout.setVisibility(View.VISIBLE);
			moreInfoLayout.setVisibility(View.GONE);
			findViewById(R.id.button_prev).setVisibility(View.VISIBLE);
			((TextView) findViewById(R.id.button_next))
					.setText(getResources().getString(R.string.label_next));
			break;

		case LAYOUT_MORE_INFO:
			registerHeader.setText("Custom Information");
			personalInfoLayout.setVisibility(View.GONE);
			videoPrefsLayout.setVisibility(View.GONE);
			subscriptionsLayout.setVisibility(View.GONE);
			creditInfoLayout.setVisibility(View.GONE);
			moreInfoLayout.setVisibility(View.VISIBLE);
			findViewById(R.id.button_prev).setVisibility(View.VISIBLE);
			((TextView) findViewById(R.id.button_next)).setText(getResources()
					.getString(R.string.label_finish));
			break;
		}
	}

	/**
	 * httpManager holds the latest request so dialogCancelListener can cancel it. registerUser
	 * replaces it on every call.
	 */
	private HttpManager httpManager;
	private HttpStopObject httpStopper;
	private ProgressDialog progressDialog;

	private void registerUser() {

		Logger.log_info("Registering user...");
		// mRegisterUser is passed as the callback that fills the request and handles the response.
		// The two strings are the wait title and the message given to the manager.
		httpManager = new HttpManager(
				HDefines.HTTP_REQUEST_REGISTER_USER,
				"https://www.video-portal.example", mRegisterUser,
				getApplicationContext(), getResources().getString(
						R.string.msg_please_wait), "Validating user credentials...");

		httpManager.execute();
	}

	private HttpManagerFunction mRegisterUser = new HttpManagerFunction() {

		@Override
		public int setRequestData(HttpRequestData requestData) {

			// Clears the shared stop flag before each request so it starts unset, then attaches it
			// to the request below.
			httpStopper.bStop = false;
			((HttpRegisterRequestData) requestData).regData = getRegistrationData();

			// Passing dialogCancelListener here means that cancelling the dialog cancels
			// httpManager.
			showDialog(
					getResources().getString(R.string.msg_please_wait),
					getResources().getString(R.string.msg_registering_user),
					dialogCancelListener);

			requestData.SetStopReference(httpStopper);

			return 0;
		}

		@Override
		public int getResponseData(HttpResponseData responseData) {
			// A responseCode of 0 means the exchange completed, and status then separates success
			// from a rejection whose errMsg is toasted. A nonzero code is turned into readable
			// text by HCommonUtils.getErrorString. The dialog is dismissed in every non-null case.
			if (responseData != null) {
				Logger.log_info("User reg status " + responseData.status);
				dismissDialog();
				if (responseData.responseCode == 0) {
					if (responseData.status == HDefines.STATUS_SUCCESS) {
						// The token is saved through PrefUtils before finish closes the wizard.
						accessToken = ((HttpRegisterResponseData) responseData).accessToken;
						PrefUtils.setAccessToken(getApplicationContext(),
								accessToken);
						finish();
					} else {
						String errMsg = ((HttpRegisterResponseData) responseData).errMsg;
						Toast.makeText(getApplicationContext(), errMsg,
								Toast.LENGTH_SHORT).show();
					}
				} else {
					String responseDetail = HCommonUtils.getErrorString(
							getApplicationContext(),
							responseData.responseCode);
					Logger.log_error("User Registration error "
							+ responseData.responseCode);
					Toast.makeText(getApplicationContext(), responseDetail,
							Toast.LENGTH_SHORT).show();

				}
			}
			return 0;
		}

		@Override
		public void onCancelled() {
		}
	};

	/**
	 * Reads every field from the panels whatever path was taken, so the card fields are read even
	 * on the trial path.
	 */
	private RegistrationData getRegistrationData() {

		RegistrationData regData = new RegistrationData();
		String name = ((EditText) personalInfoLayout
				.findViewById(R.id.edit_fullname)).getText().toString();
		// Splits on single spaces. For example, "Ann Lee Ray" gives firstName "Ann" and lastName
		// "Lee", and a single word sets lastName to "$".
		String[] names = name.split(" ");
		regData.firstName = names[0];
		if (names.length > 1) {
			regData.lastName = names[1];
		} else
			regData.lastName = "$";
		regData.userName = ((EditText) personalInfoLayout
				.findViewById(R.id.edit_username)).getText().toString();
		regData.password = ((EditText) personalInfoLayout
				.findViewById(R.id.edit_passwd)).getText().toString();
		regData.email = ((EditText) personalInfoLayout
				.findViewById(R.id.edit_email)).getText().toString();
		regData.phone = ((EditText) personalInfoLayout
				.findViewById(R.id.edit_phone)).getText().toString();

		regData.addressFirst = ((EditText) personalInfoLayout
				.findViewById(R.id.edit_street)).getText().toString();

		regData.city = ((EditText) personalInfoLayout
				.findViewById(R.id.edit_city)).getText().toString();
		regData.state = ((EditText) personalInfoLayout
				.findViewById(R.id.edit_state)).getText().toString();
		regData.zip = ((EditText) personalInfoLayout
				.findViewById(R.id.edit_zip)).getText().toString();
		// The selected item comes from CountryListAdapter's list, and only its countryCode is
		// sent.
		CountryList.Country selectedCountry = (CountryList.Country) ((Spinner) personalInfoLayout
				.findViewById(R.id.spinner_country)).getSelectedItem();

		regData.countryCode = selectedCountry.countryCode;

		// Credit card
		regData.cardNumber = ((EditText) creditInfoLayout
				.findViewById(R.id.edit_cardnumber)).getText().toString();

		regData.cardType = (String) ((Spinner) cardTypeSpinner)
				.getSelectedItem();

		// Spinner positions start at zero, so adding 1 gives months 1 to 12. Single digits get a
		// leading zero, so position 2 becomes 3 and then "03".
		int selPos = ((Spinner) monthSpinner).getSelectedItemPosition() + 1;

		String expMonth = selPos < 10 ? "0" + selPos : "" + selPos;

		String yearSelected = (String) ((Spinner) yearSpinner)
				.getSelectedItem();
		// The year string needs at least two characters, or substring throws. Month "03" and a
		// year ending in "27" give the expiry "0327".
		String YY = yearSelected.substring(yearSelected.length() - 2);
		regData.expiryDate = expMonth + YY;
		Logger.log("EXPI " + regData.expiryDate);
		return regData;
	}

	// Cancels the running request when the progress dialog is cancelled
	protected DialogInterface.OnCancelListener dialogCancelListener = new DialogInterface.OnCancelListener() {

		// Cancels only if registerUser has created a manager.
		@Override
		public void onCancel(DialogInterface dialog) {
			if (httpManager != null) {
				httpManager.cancel(true);
			}
		}
	};

	/**
	 * Reuses one ProgressDialog that a touch outside it cannot cancel. A null listener leaves any
	 * earlier listener in place. Because the dialog is shown only when not already showing, a
	 * repeat call just updates the title and message.
	 */
	public void showDialog(String title, String message,
			DialogInterface.OnCancelListener dialogCancelListener) {
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(this);
			progressDialog.setCanceledOnTouchOutside(false);
		}
		if (dialogCancelListener != null) {
			progressDialog.setOnCancelListener(dialogCancelListener);
		}
		progressDialog.setTitle(title);
		progressDialog.setMessage(message);
		if (!progressDialog.isShowing()) {
			progressDialog.show();
		}
	}

	/**
	 * Clears the field so the next showDialog builds a fresh dialog and sets its options again.
	 */
	public void dismissDialog() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		progressDialog = null;
	}

}
