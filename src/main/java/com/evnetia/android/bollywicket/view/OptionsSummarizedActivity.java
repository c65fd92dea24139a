package com.evnetia.android.bollywicket.view;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.format.DateFormat;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.evnetia.android.bollywicket.R;
import com.evnetia.android.bollywicket.compilation.CompilationFlags;
import com.evnetia.android.bollywicket.http.HCommonUtils;
import com.evnetia.android.bollywicket.http.HDefines;
import com.evnetia.android.bollywicket.http.HttpManager;
import com.evnetia.android.bollywicket.http.HttpManagerFunction;
import com.evnetia.android.bollywicket.http.HttpRequestData;
import com.evnetia.android.bollywicket.http.HttpResponseData;
import com.evnetia.android.bollywicket.http.HttpStopObject;
import com.evnetia.android.bollywicket.http.data.RegistrationData;
import com.evnetia.android.bollywicket.http.data.TransactionData;
import com.evnetia.android.bollywicket.http.request.HttpCheckSubsValidityRequestData;
import com.evnetia.android.bollywicket.http.request.HttpGetPurchaseHistoryRequestData;
import com.evnetia.android.bollywicket.http.request.HttpGetUserDataRequestData;
import com.evnetia.android.bollywicket.http.request.HttpLogoutRequestData;
import com.evnetia.android.bollywicket.http.response.HttpCheckSubsValidityResponseData;
import com.evnetia.android.bollywicket.http.response.HttpGetPurchaseHistoryResponseData;
import com.evnetia.android.bollywicket.http.response.HttpGetUserDataResponseData;
import com.evnetia.android.bollywicket.util.DateUtils;
import com.evnetia.android.bollywicket.util.PrefUtils;
import com.evnetia.sdk.Logger;

import java.util.Vector;

public class OptionsSummarizedActivity extends Activity implements
		View.OnClickListener {

	/**
	 * Replaced by each new request, including the chained user-data request, so earlier managers
	 * are no longer reachable for cancelling.
	 */
	private HttpManager httpManager;
	private ProgressDialog progressDialog;
	private RegistrationData regData;
	/**
	 * Set by the purchase-history callback before getUserData runs; mGetUserData reads it, so user
	 * data must only be requested after a successful history fetch.
	 */
	private Vector<TransactionData> transactionList;

	private Button signOutButton;
	private ImageView helpIcon;
	private Button settingsButton;
	private TextView linkView;

	private ProgressBar optionsProgress;

	/**
	 * Fills the logout request with xml format and the saved access token; any non-null reply is
	 * logged and finishes the activity, whatever its status.
	 */
	private HttpManagerFunction mLogoutUser = new HttpManagerFunction() {

		@Override
		public int setRequestData(HttpRequestData requestData) {
			// The same httpStopper object is attached to every request here, so its stop flag is
			// cleared before each one is sent.
			httpStopper.bStop = false;

			((HttpLogoutRequestData) requestData).respFormat = "xml";
			((HttpLogoutRequestData) requestData).accessToken = PrefUtils
					.getAccessToken(getApplicationContext());
			
			requestData.SetStopReference(httpStopper);
			return 0;
		}

		@Override
		public int getResponseData(HttpResponseData responseData) {
			if (responseData != null) {
				Logger.log_info("User logout status " + responseData.status);
				finish();
			}
			return 0;
		}

		@Override
		public void onCancelled() {
		}
	};

	/**
	 * Only reports failures: a non-zero responseCode shows a localized error from HCommonUtils, a
	 * zero responseCode with non-zero status shows the server's errMsg, and success does nothing.
	 */
	private HttpManagerFunction mcheckSubsValidity = new HttpManagerFunction() {

		@Override
		public int setRequestData(HttpRequestData requestData) {
			httpStopper.bStop = false;

			((HttpCheckSubsValidityRequestData) requestData).accessToken = PrefUtils
					.getAccessToken(getApplicationContext());
			((HttpCheckSubsValidityRequestData) requestData).respFormat = "xml";
			requestData.SetStopReference(httpStopper);
			return 0;
		}

		@Override
		public int getResponseData(HttpResponseData responseData) {
			if (responseData != null) {
				Logger.log_info("User subs validity status "
						+ responseData.status);
				if (responseData.responseCode == 0) {
					if (responseData.status == 0) {
					} else {
						String errMsg = ((HttpCheckSubsValidityResponseData) responseData).errMsg;
						Toast.makeText(getApplicationContext(), errMsg,
								Toast.LENGTH_SHORT).show();
					}
				} else {
					String responseDetail = HCommonUtils.getErrorString(
							getApplicationContext(), responseData.responseCode);
					Logger.log_error("User data fetch error "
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
	 * Second step of the chain started by the purchase-history callback; on success it shows the
	 * username and a subscription summary built from transactionList.
	 */
	private HttpManagerFunction mGetUserData = new HttpManagerFunction() {
		@Override
		public int setRequestData(HttpRequestData requestData) {
			httpStopper.bStop = false;

			((HttpGetUserDataRequestData) requestData).accessToken = PrefUtils
					.getAccessToken(getApplicationContext());
			((HttpGetUserDataRequestData) requestData).respFormat = "xml";
			requestData.SetStopReference(httpStopper);
			return 0;
		}

		@Override
		public int getResponseData(HttpResponseData responseData) {
			if (responseData != null) {
				Logger.log_info("User data fetch status " + responseData.status);
				// The purchase-history callback left the progress bar visible when it chained into
				// this request, so it is hidden here on every reply.
				optionsProgress.setVisibility(View.GONE);
				if (responseData.responseCode == 0) {
					if (responseData.status == 0) {
						regData = ((HttpGetUserDataResponseData) responseData).regData;
						TextView subsView = (TextView) findViewById(R.id.subscription_status);
						subsView.setVisibility(View.VISIBLE);
						linkView.setVisibility(View.GONE);
						// The link is given its text but stays hidden unless a renewal message is
						// added below.
						linkView.setText(Html.fromHtml("<u>https://www.subscriptions.example</u>"));

						String message = getResources().getString(
								R.string.msg_username)
								+ " "
								+ "<b>"
								+ PrefUtils
										.getUsername(getApplicationContext())
								+ "</b><br>";

						// Only the first transaction supplies the package name and end date.
						if (transactionList.size() > 0) {

							long endTime = transactionList.elementAt(0).endTime;
							boolean b24HourFormat = DateFormat
									.is24HourFormat(getApplicationContext());
							String endDateString = DateUtils
									.convertToOptionsDateFormat(endTime,
											b24HourFormat);
							
							// When endTime is zero or negative no subscription lines are added and
							// the message holds only the username.
							if (endTime > 0) {

								// end time is in seconds
								long currTime = System.currentTimeMillis() / 1000;
								if (endTime - currTime > 0) {
									message += getResources().getString(
													R.string.msg_subs_type)
											+ " "
											+ "<b>"
											+ transactionList.elementAt(0).packageName
											+ "</b><br>";

									message += getResources().getString(
													R.string.msg_subs_end_short)
											+ " "
											+ "<b>" + endDateString + "</b>";
								} else {
									message += getResources().getString(
											R.string.msg_subs_end_on)
											+ " "
											+ "<b>"
											+ endDateString
											+ "</b><br>";
									message += getResources().getString(
											R.string.msg_subs_renew);
									linkView.setVisibility(View.VISIBLE);
								}
							}

						} else {
							// No transactions in the purchase history
							message += getResources().getString(
									R.string.msg_subs_status_invalid)
									+ "<br>";
							message += getResources().getString(
									R.string.msg_subs_renew);
							linkView.setVisibility(View.VISIBLE);
						}
						// The message carries b and br tags, so it is rendered through
						// Html.fromHtml rather than as plain text.
						subsView.setText(Html.fromHtml(message));
					} else {
						String errMsg = ((HttpGetUserDataResponseData) responseData).errMsg;
						Toast.makeText(getApplicationContext(), errMsg,
								Toast.LENGTH_SHORT).show();
					}
				} else {
					String responseDetail = HCommonUtils.getErrorString(
							getApplicationContext(), responseData.responseCode);
					Logger.log_error("User data fetch error "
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
	 * Declared after the callbacks that use it, which is fine because they only read it when
	 * called, after all fields are initialized.
	 */
	private HttpStopObject httpStopper = new HttpStopObject();

	private HttpManagerFunction mGetPurchaseHistory = new HttpManagerFunction() {

		@Override
		public int setRequestData(HttpRequestData requestData) {
			httpStopper.bStop = false;

			((HttpGetPurchaseHistoryRequestData) requestData).accessToken = PrefUtils
					.getAccessToken(getApplicationContext());
			((HttpGetPurchaseHistoryRequestData) requestData).respFormat = "xml";
			requestData.SetStopReference(httpStopper);
			return 0;
		}

		@Override
		public int getResponseData(HttpResponseData responseData) {
			if (responseData != null) {
				Logger.log_info("Purchase hist fetch status "
						+ responseData.status);
				// Stays true when no follow-up request is started, so the progress bar is hidden
				// below; set to false when chaining into getUserData.
				boolean fetchUserData = true;
				if (responseData.responseCode == 0) {
					if (responseData.status == 0) {
						fetchUserData = false;
						transactionList = ((HttpGetPurchaseHistoryResponseData) responseData).transactionList;
						Logger.log("List size " + transactionList.size());
						// Starts the user-data request, which replaces httpManager and later hides
						// the progress bar.
						getUserData();
					} else {
						String errMsg = ((HttpGetPurchaseHistoryResponseData) responseData).msg;
						Toast.makeText(getApplicationContext(), errMsg,
								Toast.LENGTH_SHORT).show();
					}
				} else {
					String responseDetail = HCommonUtils.getErrorString(
							getApplicationContext(), responseData.responseCode);
					Logger.log_error("Purchase hist fetch error "
							+ responseData.responseCode);
					Toast.makeText(getApplicationContext(), responseDetail,
							Toast.LENGTH_SHORT).show();
				}
				if (fetchUserData) // hide the progress unless the user data
									// fetch is still running
				{
					optionsProgress.setVisibility(View.GONE);
				}
			}

			return 0;
		}

		@Override
		public void onCancelled() {
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.options_summarized);

		// The notification extra is only logged; it does not change what the screen shows.
		final Bundle extras = getIntent().getExtras();
		if (extras != null) {
			boolean showNotification = extras.getBoolean(
					"notification", false);
			if (showNotification) {
				Logger.log_info("Started options from a notification.");
			}
		}

		signOutButton = (Button) findViewById(R.id.button_signout);
		signOutButton.setOnClickListener(this);

		settingsButton = (Button) findViewById(R.id.button_settings);
		settingsButton.setOnClickListener(this);

		linkView = (TextView) findViewById(R.id.subscription_link);
		linkView.setOnClickListener(this);

		helpIcon = (ImageView) findViewById(R.id.help_icon);
		helpIcon.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				final Intent intent = new Intent();
				intent.setClass(OptionsSummarizedActivity.this,
						HelpActivity.class);
				startActivity(intent);
			}
		});

		PackageInfo pInfo;
		// If the package lookup fails the exception is swallowed and the version view keeps its
		// layout text.
		try {
			pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			((TextView) findViewById(R.id.version_info)).setText(getResources()
					.getString(R.string.label_version, pInfo.versionName));
		} catch (Exception e) {

		}

		((TextView) findViewById(R.id.copyright_info)).setText(getResources()
				.getString(
						CompilationFlags.isMicromaxBuild ? R.string.msg_copyright_micromax : R.string.msg_copyright)
				);

		((TextView) findViewById(R.id.rights_info)).setText(getResources()
				.getString(R.string.msg_rights_reserved));

		optionsProgress = (ProgressBar) findViewById(R.id.options_progress);

		// Entry point of the history then user-data chain.
		getPurchaseHistory();
	}

	@Override
	public void onClick(View view) {

		switch (view.getId()) {

		// Cancels any running fetch before logoutUser replaces httpManager; the activity finishes
		// at once, and the logout callback calls finish again on a reply.
		case R.id.button_signout:
			// user logs out
			if (httpManager != null) {
				httpManager.cancel();
			}
			logoutUser();
			finish();
			break;

		case R.id.button_settings: {
			final Intent intent = new Intent();
			// Devices below API level 11 are sent to the older settings screen.
			if (Build.VERSION.SDK_INT < 11) {
				intent.setClass(OptionsSummarizedActivity.this,
						SettingsActivityDeprecated.class);
			} else {
				intent.setClass(OptionsSummarizedActivity.this,
						SettingsActivity.class);
			}
			startActivity(intent);
			break;
		}

		case R.id.subscription_link:
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.subscriptions.example"));
			startActivity(browserIntent);
			break;
		}
	}

	/**
	 * Cancels the running request on back release, then passes the key on to the default handling.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {

		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			if (httpManager != null) {
				httpManager.cancel();
			}
			break;
		}
		return super.onKeyUp(keyCode, event);
	}

	/**
	 * Example: "gold" becomes "Gold"; null and empty strings are returned unchanged.
	 */
	private String firstLetterToCaps(String str) {
		if (str != null && str.length() > 0) {
			str = str.substring(0, 1).toUpperCase() + str.substring(1);
		}
		return str;
	}

	/**
	 * Clears the saved username and password but not the access token, which mLogoutUser still
	 * reads when filling the logout request.
	 */
	private void logoutUser() {
		Logger.log_info("Logging out user...");
		PrefUtils.setUsername(getApplicationContext(), null);
		PrefUtils.setPassword(getApplicationContext(), null);
		httpManager = new HttpManager(HDefines.HTTP_REQUEST_LOGOUT_USER,
				"https://www.subscriptions.example", mLogoutUser, getApplicationContext(),
				getResources().getString(R.string.msg_please_wait),getResources().getString(R.string.msg_logging_out));
		httpManager.execute();
	}

	/**
	 * Same pattern as the other request starters: builds an HttpManager with a numeric request
	 * type and this callback, stores it in httpManager and executes it.
	 */
	private void checkSubsValidity() {
		Logger.log_info("Checking subscription validity...");
		httpManager = new HttpManager(
				9,
				"https://www.subscriptions.example", mcheckSubsValidity,
				getApplicationContext(), getResources().getString(
						R.string.msg_please_wait), "Validating user credentials...");
		httpManager.execute();
	}

	/**
	 * Called only from the purchase-history callback, after transactionList is set.
	 */
	private void getUserData() {
		Logger.log_info("Getting user data...");
		httpManager = new HttpManager(7,
				"https://www.subscriptions.example", mGetUserData, getApplicationContext(),
				getResources()
						.getString(R.string.msg_please_wait),
						"Validating user credentials...");
		httpManager.execute();
	}

	/**
	 * Overwrites httpManager, so the back key and sign-out cancel this request while it runs.
	 */
	private void getPurchaseHistory() {
		Logger.log_info("Getting user data...");
		httpManager = new HttpManager(
				19,
				"https://www.subscriptions.example", mGetPurchaseHistory,
				getApplicationContext(), getResources().getString(
						R.string.msg_please_wait), "Validating user credentials...");
		httpManager.execute();
	}

	/**
	 * Cancels the current request when the progress dialog is cancelled and leaves the activity
	 * open.
	 */
	protected DialogInterface.OnCancelListener dialogCancelListener = new DialogInterface.OnCancelListener() {
		@Override
		public void onCancel(DialogInterface dialog) {

			if (httpManager != null) {
				httpManager.cancel(true);
			}
		}
	};

	/**
	 * Same as dialogCancelListener, but also closes the activity.
	 */
	protected DialogInterface.OnCancelListener dialogCancelListenerFinishActivity = new DialogInterface.OnCancelListener() {
		@Override
		public void onCancel(DialogInterface dialog) {

			if (httpManager != null) {
				httpManager.cancel(true);
			}
			finish();
		}
	};

	/**
	 * Reuses one ProgressDialog; a null listener keeps whatever listener was set before, and a
	 * dialog already showing just gets its title and message updated.
	 */
	public void showDialog(String title, String message,
			DialogInterface.OnCancelListener listener) {

		if (progressDialog == null) {
			progressDialog = new ProgressDialog(this);
			progressDialog.setCanceledOnTouchOutside(false);
		}

		if (listener != null) {
			progressDialog.setOnCancelListener(listener);
		}
		progressDialog.setTitle(title);
		progressDialog.setMessage(message);

		if (!progressDialog.isShowing()) {
			progressDialog.show();
		}
	}

	/**
	 * Drops the reference even when the dialog was not showing, so the next showDialog builds a
	 * new dialog with no cancel listener carried over.
	 */
	public void dismissDialog() {

		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		progressDialog = null;
	}
}
