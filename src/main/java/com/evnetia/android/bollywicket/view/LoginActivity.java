/*
 * Drives the app's entry screen. It shows one of three layouts (login form, loading screen or
 * favourites gallery), picked by currentView and drawn by updateUI, and it runs the sign-in chain
 * of HTTP requests. A stored username starts authenticateUserAndGetDetails at launch. When that
 * succeeds it can call downloadLogos, whose success calls getChannelList, which caches the list
 * and moves to the favourites view. Every request replaces the shared httpManager and resets the
 * shared httpStopper, so only the latest request can be cancelled. Credentials, token, channel
 * version, country code, download dates and the cached list all live in PrefUtils and are read
 * back by later steps and later launches.
 */
package com.evnetia.android.bollywicket.view;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evnetia.android.bollywicket.R;
import com.evnetia.android.bollywicket.compilation.CompilationFlags;
import com.evnetia.android.bollywicket.data.EPGProgramDataProvider;
import com.evnetia.android.bollywicket.data.ProgramDataProviderHolder;
import com.evnetia.android.bollywicket.epg.bulk.BulkEPGClient;
import com.evnetia.android.bollywicket.epg.bulk.BulkEPGData;
import com.evnetia.android.bollywicket.epg.bulk.BulkEPGObserver;
import com.evnetia.android.bollywicket.epg.bulk.db.DatabaseManager;
import com.evnetia.android.bollywicket.http.HCommonUtils;
import com.evnetia.android.bollywicket.http.HDefines;
import com.evnetia.android.bollywicket.http.HttpManager;
import com.evnetia.android.bollywicket.http.HttpManagerFunction;
import com.evnetia.android.bollywicket.http.HttpRequestData;
import com.evnetia.android.bollywicket.http.HttpResponseData;
import com.evnetia.android.bollywicket.http.HttpStopObject;
import com.evnetia.android.bollywicket.http.data.ChannelData;
import com.evnetia.android.bollywicket.http.data.ChannelList;
import com.evnetia.android.bollywicket.http.data.SelectedDataHolder;
import com.evnetia.android.bollywicket.http.request.HttpAuthenticateAndGetDetailsRequestData;
import com.evnetia.android.bollywicket.http.request.HttpAuthenticateRequestData;
import com.evnetia.android.bollywicket.http.request.HttpCheckSubsValidityRequestData;
import com.evnetia.android.bollywicket.http.request.HttpDownloadLogosRequestData;
import com.evnetia.android.bollywicket.http.request.HttpGetChannelListRequestData;
import com.evnetia.android.bollywicket.http.request.HttpGetServerTimeRequestData;
import com.evnetia.android.bollywicket.http.request.HttpGetVideoUrlRequestData;
import com.evnetia.android.bollywicket.http.request.HttpLogoutRequestData;
import com.evnetia.android.bollywicket.http.response.HttpAuthenticateAndGetDetailsResponseData;
import com.evnetia.android.bollywicket.http.response.HttpAuthenticateResponseData;
import com.evnetia.android.bollywicket.http.response.HttpCheckSubsValidityResponseData;
import com.evnetia.android.bollywicket.http.response.HttpDownloadLogosResponseData;
import com.evnetia.android.bollywicket.http.response.HttpGetChannelListResponseData;
import com.evnetia.android.bollywicket.http.response.HttpGetServerTimeResponseData;
import com.evnetia.android.bollywicket.http.response.HttpGetVideoUrlResponseData;
import com.evnetia.android.bollywicket.notification.NotificationService;
import com.evnetia.android.bollywicket.notification.Notifications;
import com.evnetia.android.bollywicket.util.CustomFont;
import com.evnetia.android.bollywicket.util.DateUtils;
import com.evnetia.android.bollywicket.util.DeviceCapablities;
import com.evnetia.android.bollywicket.util.DisplayHWSwapper;
import com.evnetia.android.bollywicket.util.HShowcardFetcher;
import com.evnetia.android.bollywicket.util.PrefUtils;
import com.evnetia.android.bollywicket.view.adapter.FavoritesManager;
import com.evnetia.sdk.Logger;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.Vector;

/**
 * The one instance handles clicks on its own buttons, gallery item taps and BulkEPGObserver status
 * callbacks. startEPGClient registers it with the EPG client, and onPause or stopEPGClient must
 * unregister it before it goes away.
 */
public class LoginActivity extends GalleryActivity implements View.OnClickListener, BulkEPGObserver, AdapterView.OnItemClickListener {
	
	/**
	 * Passed to Logger.setLogLevel in onCreate as the switch for logging to the log file on
	 * external storage.
	 */
	public static final boolean	ENABLE_LOGGING = true;

	/**
	 * These three values are the only ones currentView takes, and updateUI maps each to exactly
	 * one visible layout. Only LAYOUT_FAVORITES_VIEW is written to preferences in
	 * onSaveInstanceState.
	 */
	private static final int LAYOUT_LOADING_VIEW = 3;

	private static final int LAYOUT_FAVORITES_VIEW = 2;

	private static final int LAYOUT_LOGIN_VIEW = 1;

	private Button registerButton = null;
	
	private EditText usernameView;
	
	private Button loginButton = null;
	
	private EditText passwdView;
	
	private Button authenticateButton = null;
	
	private ImageView channelsButton = null;
	
	private ImageView dvrButton = null;
	
	private ImageView	optionsButton = null;
	
	private TextView	channelsButtonText = null;
	
	private TextView	dvrButtonText = null;
	
	private TextView	optionsButtonText = null;
	
	private TextView	subscribeTextView = null;

	private LinearLayout favoritesView;
	
	private LinearLayout mainView;
	
	private RelativeLayout	loginView;
	
	/**
	 * Every request receives this object through SetStopReference, and each setRequestData sets
	 * bStop back to false first so an earlier stop does not carry over.
	 */
	private HttpStopObject httpStopper;
	
	/**
	 * Holds only the most recent request, because every request method overwrites it. onKeyUp and
	 * dialogCancelListener can therefore cancel only that one.
	 */
	private HttpManager httpManager;
	
	/**
	 * Taken from a successful authentication response and also saved to PrefUtils. Later requests
	 * read the saved copy, not this field.
	 */
	private String accessToken;
	
	/**
	 * Set only by a successful auth-and-details response. getChannelList substitutes it into the
	 * channel list path, so that response must come first.
	 */
	private String countryCode;
	
	private RelativeLayout loadingView;
	
	private TextView loadingText;
	
	/**
	 * The list shown in the gallery. updateUI dereferences it in the favourites case, so it must
	 * be non-null whenever currentView is LAYOUT_FAVORITES_VIEW.
	 */
	private ChannelList channelList;

	private BulkEPGClient epgClient;

	/**
	 * Stays true until an EPG status with a non-null start date arrives; after that onCompletion
	 * ignores every status update.
	 */
	private boolean waitForData = true;

	private LinearLayout	topView;
	
	/**
	 * Held from the auth-and-details response and saved only when a channel list download
	 * succeeds. After a failed download the stored version stays old, so the next login asks for
	 * the list again.
	 */
	private String	currChannelVersion;
	
	/**
	 * Starts on the login form. onCreate, onResume and every HTTP callback change it, and each
	 * change is followed by updateUI.
	 */
	private int	currentView = LAYOUT_LOGIN_VIEW;

	private ProgressDialog	progressDialog;
	/**
	 * onNewIntent sets this from the relaunch extra, and onResume clears it after showing the
	 * toast once.
	 */
	boolean	showCountryMismatchPopup = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The no-title feature has to be requested before setContentView, or the platform rejects
		// it.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.main);
		
		// The log file goes on external storage, with the package name in its file name.
		Logger.setLogLevel(4, ENABLE_LOGGING, Environment.getExternalStorageDirectory().getPath() +  File.separator + "logfile_" + getPackageName() + ".txt");
		
		httpStopper = new HttpStopObject();
		
		CustomFont.loadCalibriFonts(getAssets());
		
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		// The swapper gets the display width and height on every create, before the views are
		// looked up.
		DisplayHWSwapper.initialize(display.getWidth(), display.getHeight());
		loadingView = (RelativeLayout) findViewById(R.id.loading_view);

		mainView = (LinearLayout) findViewById(R.id.main_view);

		loginView = (RelativeLayout) findViewById(R.id.login_view);
		favoritesView = (LinearLayout) findViewById(R.id.favorites_view);
		
		loadingText = (TextView) findViewById(R.id.loading_text);

		loginButton = (Button) findViewById(R.id.button_login);
		loginButton.setOnClickListener(this);
		CustomFont.setCalibriRegular(loginButton);
		
		authenticateButton = (Button) findViewById(R.id.button_authenticate);
		authenticateButton.setOnClickListener(this);

		registerButton = (Button) findViewById(R.id.button_register);
		registerButton.setOnClickListener(this);
		CustomFont.setCalibriRegular(registerButton);
		
		channelsButton = (ImageView) findViewById(R.id.button_channels);
		channelsButton.setOnClickListener(this);
		
		dvrButton = (ImageView) findViewById(R.id.button_mydvr);
		dvrButton.setOnClickListener(this);
		
		optionsButton = (ImageView) findViewById(R.id.button_options);
		optionsButton.setOnClickListener(this);
		
		channelsButtonText = (TextView) findViewById(R.id.text_channels);
		channelsButtonText.setOnClickListener(this);
		
		dvrButtonText = (TextView) findViewById(R.id.text_mydvr);
		dvrButtonText.setOnClickListener(this);
		
		optionsButtonText = (TextView) findViewById(R.id.text_options);
		optionsButtonText.setOnClickListener(this);

		subscribeTextView = (TextView) findViewById(R.id.text_subscribe);

		// The %s in the second subscribe line becomes an HTML link whose text comes from a string
		// resource. Html.fromHtml turns the markup into spans, and LinkMovementMethod makes the
		// link tappable.
		String newUserMessage = getResources().getString(R.string.msg_new_user_subscribe_line1) + "<br>" + 
				getResources().getString(R.string.msg_new_user_subscribe_line2)
				.replace("%s", "<a href=\"https://www.videoservice.example\">" + getResources().getString(R.string.msg_new_user_subscribe_url) + "</a>");
		subscribeTextView.setMovementMethod(LinkMovementMethod.getInstance());
		subscribeTextView.setText(Html.fromHtml(newUserMessage));
		
		usernameView = (EditText) findViewById(R.id.edit_username);
		passwdView = (EditText) findViewById(R.id.edit_passwd);
		
		showCountryMismatchPopup = false;
		
		// Enter on the password field signs in when the username is non-empty and otherwise moves
		// focus back to the username. Unlike the authenticate button, this path does not check
		// that the password is non-empty.
		passwdView.setOnKeyListener(new View.OnKeyListener() {
			
			@Override
			public boolean onKey(View view, int keyCode, KeyEvent event) {
				boolean handled = false;
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					if (keyCode == KeyEvent.KEYCODE_ENTER) {
						String username = usernameView.getText().toString();
						if (username != null && !username.equals("")) {
							hideImFocus();
							authenticateUserAndGetDetails();
						} else {
							usernameView.requestFocus();
						}
						
						// The Enter key counts as consumed whether or not sign-in started, so the
						// field never receives a newline.
						handled = true;
					}
				}
				
				return handled;
			}
		});
		
		// On recreation the view comes from preferences. The cached channel list is reloaded only
		// for the favourites case, which updateUI needs non-null; a load failure is printed and
		// leaves channelList as it was.
		if (savedInstanceState != null) {
			currentView = PrefUtils.getLoginState(getApplicationContext());
			if (currentView == LAYOUT_FAVORITES_VIEW) {
				try {
					channelList = PrefUtils.getChannelList(getApplicationContext());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} else {
			// Credentials are saved only after a successful sign-in, so a stored username means
			// the app goes straight to the loading view and signs in with the stored values.
			boolean isLoginReqd = PrefUtils.getUsername(getApplicationContext()) != null;
			if (isLoginReqd) {
				currentView = LAYOUT_LOADING_VIEW;
				authenticateUserAndGetDetails();
			} else {
				currentView = LAYOUT_LOGIN_VIEW;
			}
			// The EPG client starts only on a fresh create, not on recreation; onResume does not
			// start it.
			startEPGClient();
		}

		// Draws whichever layout the branches above picked.
		updateUI();
		
		DatabaseManager.initialize(getApplicationContext());
		HShowcardFetcher.getInstance(getApplicationContext()).startFetcher();
		
		// The help screen opens only on the first launch, and the flag is saved right after the
		// activity is started.
		boolean isHelpSeen = PrefUtils.getHelpSeen(getApplicationContext());
		if (!isHelpSeen) {
			Intent browserIntent = new Intent();
			browserIntent.setClass(this, HelpActivity.class);
			startActivity(browserIntent);
			PrefUtils.setHelpSeen(getApplicationContext(), true);
		}
		
		// A launch flagged as coming from a notification cancels that notification and also opens
		// the options summary on top of this screen.
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			boolean fromNotification = bundle.getBoolean("notification", false);
			if (fromNotification) {
				Logger.log_info("Opened login from a notification.");
				Notifications.getNotificationHandler(100, getApplicationContext()).cancelNotification();
				Intent intent = new Intent();
				intent.setClass(this, OptionsSummarizedActivity.class);
				startActivity(intent);
			}
		}
		
		// Starts the notification service only when it reports itself as not running, so repeated
		// creates do not start it twice.
		if (!NotificationService.isRunning()) {
			startService(new Intent(this, NotificationService.class));
		}
		
		// With this compile flag set, the loading and favourites layouts get alternate background
		// drawables.
		if (CompilationFlags.isMicromaxBuild) {
			loadingView.setBackgroundResource(R.drawable.app_loading_screen_micromax);
			favoritesView.setBackgroundResource(R.drawable.app_background_micromax);
		}
	}
	
	/**
	 * Login state is saved only while the favourites view is shown; in every other view this
	 * method writes and saves nothing.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		if (currentView == LAYOUT_FAVORITES_VIEW) {
			PrefUtils.setLoginState(getApplicationContext(), currentView);
			super.onSaveInstanceState(outState);
		}

	}
	
	/**
	 * Copies the relaunch extra into showCountryMismatchPopup. onResume, which follows, turns it
	 * into a toast and resets it.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		
		Bundle extras = intent.getExtras();
		if (extras != null) {
			showCountryMismatchPopup = extras.getBoolean("show_popup_country_mismatch", false);
			if (showCountryMismatchPopup) {
				Logger.log_info("Show country mismath error");
			} else {
				Logger.log_info("Don't show country mismath error");
			}
		} else {
			Logger.log_info("extras are null");
		}
	}
	
	/**
	 * The showcard fetcher is stopped and the EPG callback dropped only when the activity is
	 * finishing; an ordinary pause leaves both running.
	 */
	@Override
	protected void onPause() {
		dismissDialog();
		
		super.onPause();
		
		if (isFinishing()) {
			HShowcardFetcher.getInstance(getApplicationContext()).stopFetcher();
			if (epgClient != null) {
				epgClient.unregisterCallback(this);
			}
			epgClient = null;
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();

		// With no stored username (logged out, cleared by a country mismatch, or never set),
		// onResume always shows the login form, whatever the view was before.
		boolean isLoginReqd = PrefUtils.getUsername(getApplicationContext()) != null;
		if (!isLoginReqd) {
			currentView = LAYOUT_LOGIN_VIEW;
		}
		updateUI();

		// A pending mismatch is shown once as a toast, and in that case the country-code
		// comparison below is skipped for this resume.
		if (showCountryMismatchPopup) {
			Toast.makeText(getApplicationContext(), R.string.error_msg_count_not_support, Toast.LENGTH_SHORT).show();
			showCountryMismatchPopup = false;
		} else {
			// Compares the country code saved with the last successful channel list against the
			// one recorded for the EPG. Nothing happens when either is null. An empty EPG code
			// logs out and relaunches with the mismatch flag. A different non-empty code, for
			// example saved "A" against EPG "B", signs in again so a matching list is fetched,
			// unless a sign-in is already running on the loading view.
			String epgPrevCCode = PrefUtils.getCountryCodeEPG(getApplicationContext());
			String prevCCode = PrefUtils.getCountryCode(getApplicationContext());
			if (prevCCode != null && epgPrevCCode != null) {
				if (epgPrevCCode.equals("")) {
					// Log out and show the country mismatch popup on the login page
					PrefUtils.setUsername(getApplicationContext(), null);
					PrefUtils.setPassword(getApplicationContext(), null);
					Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
					intent.putExtra("show_popup_country_mismatch", true);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
				} else if (!prevCCode.equals(epgPrevCCode)) {
					if (currentView != LAYOUT_LOADING_VIEW) {
						Logger.log_info("Country code changed, updating channel list cc " + prevCCode + " ccepg " + epgPrevCCode);
						currentView = LAYOUT_LOADING_VIEW;
						authenticateUserAndGetDetails();
						updateUI();
					} else {
						Logger.log_info("Ignoring update in resume as authentication is in progress..");
					}
				}
			}
		}
	}
	
	/**
	 * The logout entry exists only in the favourites view. updateUI calls invalidateOptionsMenu so
	 * that this method runs again after each view change.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if (currentView == LAYOUT_FAVORITES_VIEW) {
			menu.add(getString(R.string.label_logout));
		}
		
		return true;
	}
	
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		// Menu items are matched by title text, so logout depends on the menu item and this check
		// using the same string resource.
		if (item.getTitle().equals(getString(R.string.label_logout))) {
			logoutUser();
		}
		return true;
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean handled = false;
		
		switch (keyCode) {
		// Back while loading cancels the in-flight request and closes the activity instead of
		// leaving the loading screen on display.
		case KeyEvent.KEYCODE_BACK:
			if (currentView == LAYOUT_LOADING_VIEW) {
				if (httpManager != null) {
					httpManager.cancel(true);
				}
				finish();
				handled = true;
			} else {
				handled = super.onKeyUp(keyCode, event);
			}
			break;

		default:
			handled = super.onKeyUp(keyCode, event);
		}
		
		return handled;
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	    Object adapter = parent.getAdapter();
	    // Playback starts only when the tapped item is the same object ga.getSelectedItem()
	    // returns, so tapping any other item starts nothing here.
	    if (((Adapter) adapter).getItem(position) == ga.getSelectedItem()) {
	    	EPGProgramDataProvider epgDataProvider = new EPGProgramDataProvider(LoginActivity.this);
			// Clearing the selected event means the player starts on the channel, not on a
			// previously chosen programme.
			SelectedDataHolder.getInstance().setSelectedEventData(null);
			Intent intent = new Intent();
			// MediaActivity is used when the device reports MediaCodec support; otherwise
			// VideoActivity is used.
			intent.setClass(LoginActivity.this, (DeviceCapablities.isMediaCodecSupported()) ? MediaActivity.class : VideoActivity.class);
			intent.putExtra("channel_id", ((ChannelData)ga.getSelectedItem()).channelId);
			intent.putExtra("channel_list", channelList);
			// The shared program data provider is set just before the player activity is started.
			ProgramDataProviderHolder.setProvider(epgDataProvider);
			startActivity(intent);
	    }
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button_login: {
			// This button only switches back to the login form. Signing in is done by
			// button_authenticate.
			currentView = LAYOUT_LOGIN_VIEW;
			updateUI();
			break;
		}

		case R.id.button_register: {
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.videoservice.example"));
			startActivity(browserIntent);
			break;
		}

		case R.id.button_authenticate: {
			hideImFocus();
			String username = usernameView.getText().toString();
			String passwd = passwdView.getText().toString();
			// Both fields must be non-empty before any request is sent; otherwise only an
			// invalid-credentials toast appears and the view stays as it is.
			if (username == null || username.equals("") || passwd == null || passwd.equals("")) {
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.err_msg_invalid_user_credentials), Toast.LENGTH_SHORT).show();
			} else {
				//Authenticate user
				authenticateUserAndGetDetails();
			}
			
			break;
		}
	
		case R.id.text_channels:
		case R.id.button_channels: {
			Intent intent = new Intent();
			// The channels screen receives the current channelList as an extra, which can still be
			// null if no list has loaded yet.
			intent.putExtra("channel_list", channelList);
			intent.setClass(LoginActivity.this, BulkEPG.class);
			startActivity(intent);
			break;
		}

		case R.id.text_mydvr:
		case R.id.button_mydvr: {
			Intent intent = new Intent();
			intent.setClass(LoginActivity.this, DVRActivity.class);
			startActivity(intent);
			break;
		}

		case R.id.text_options:
		case R.id.button_options: {
			Intent intent = new Intent();
			intent.setClass(LoginActivity.this, OptionsSummarizedActivity.class);
			startActivity(intent);
			break;
		}

		// imageView is given this listener in updateUI's favourites case. This launch matches
		// onItemClick but does not check whether an item was tapped twice.
		case R.id.icon_channel: {
			Logger.log("Opening media activity..");
	    	EPGProgramDataProvider epgDataProvider = new EPGProgramDataProvider(LoginActivity.this);
			SelectedDataHolder.getInstance().setSelectedEventData(null);
			Intent intent = new Intent();
			intent.setClass(LoginActivity.this, (DeviceCapablities.isMediaCodecSupported()) ? MediaActivity.class : VideoActivity.class);
			intent.putExtra("channel_id", ((ChannelData)ga.getSelectedItem()).channelId);
			intent.putExtra("channel_list", channelList);
			ProgramDataProviderHolder.setProvider(epgDataProvider);
			startActivity(intent);
	    	break;
		}
		default:
			break;
		}
	}
	
	private void updateUI() {
		// Each case hides the other three layouts, so exactly one of loading, main, login or
		// favourites is visible after a known view.
		switch (currentView) {
		case LAYOUT_LOGIN_VIEW: {
			loadingView.setVisibility(View.GONE);
		    mainView.setVisibility(View.GONE);
		    loginView.setVisibility(View.VISIBLE);
		    favoritesView.setVisibility(View.GONE);
		    // The login form is refilled from the stored credentials, which are null after logout,
		    // so it shows empty fields then.
		    usernameView.setText(PrefUtils.getUsername(getApplicationContext()));
		    passwdView.setText(PrefUtils.getPassword(getApplicationContext()));
		    usernameView.requestFocus();
			break;
		}
		case LAYOUT_FAVORITES_VIEW: {
			loadingView.setVisibility(View.GONE);
		    mainView.setVisibility(View.GONE);
		    loginView.setVisibility(View.GONE);
		    favoritesView.setVisibility(View.VISIBLE);
		    // The gallery and play button are set up again on every pass through this case, and
		    // each set call replaces the previous listener.
		    initFavoritesView();
			updateGallery(channelList.channelList);
			ga.setOnItemClickListener(this);
			imageView.setOnClickListener(this);
			break;
		}

		case LAYOUT_LOADING_VIEW: {
			loadingView.setVisibility(View.VISIBLE);
		    mainView.setVisibility(View.GONE);
		    loginView.setVisibility(View.GONE);
		    favoritesView.setVisibility(View.GONE);
			break;
		}

		default:
			break;
		}
		
		// On Honeycomb and later this call makes onCreateOptionsMenu run again, so the logout
		// entry follows the current view.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			invalidateOptionsMenu();
		}
	}
	
	private void hideImFocus() {
		// Does nothing when no view has focus, because the window token comes from the focused
		// view.
		if (getCurrentFocus() != null) {
			InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}
	
	private void initFavoritesView() {
		initializeGallery();
		// The play button first asks the server for a stream URL through getSelectedVideoUrl
		// instead of launching the player at once.
		ImageButton playButton = (ImageButton) findViewById(R.id.button_play);
		playButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Log.i("MP", "Clicked play button");
				getSelectedVideoUrl();
			}
		});
	}
	
	/**
	 * Rebuilds saved favourites against the current channel list on a background thread. It reads
	 * the channelList field, which must be set before execute is called.
	 */
	private class FavoritesUpdateAsyncTask extends AsyncTask<Object, Void, Object> {

		@Override
		protected Object doInBackground(Object... params) {
			// Runs only while the stored favourites version is not "1.0". The version is written
			// at the end, so later runs do nothing.
			if (!"1.0".equals(PrefUtils.getFavoritesVersion(getApplicationContext()))) {
				Logger.log_info("Favorites version updated to 1.0");
				FavoritesManager manager = new FavoritesManager(getApplicationContext().getFilesDir().getAbsolutePath());
				Vector<FavoritesManager.FavoriteItem> favs = manager.getFavorites();
				// All favourites are removed first. Only those whose programServiceId matches a
				// channel id are added back, with that channel's logo path and genre. For example,
				// with favourites X and Y and a list holding only X, only X remains. A channel id
				// that appears twice in the list adds the favourite twice.
				manager.removeAllFavorites();
				if (favs != null && favs.size() > 0) {
					for (int j = 0; j < favs.size(); j++) {
						FavoritesManager.FavoriteItem favoriteItem = favs.elementAt(j);
						for (int i = 0; i < channelList.channelList.size(); i++) {
							ChannelData channelData = channelList.channelList.elementAt(i);
							if (channelData.getChannelId().equals(favoriteItem.programServiceId)) {
								favoriteItem.logoPath = channelData.getRelativeLogoPath();
								favoriteItem.genre = channelData.getGenre();
								manager.addFavorite(favoriteItem);
							}
						}
					}
				}
				PrefUtils.setFavoritesVersion(getApplicationContext(), "1.0");
			}
			return null;
		}
		
	}

	/**
	 * Reuses the BulkEPGClient singleton when one exists and asks it for a status update;
	 * otherwise it starts a new client. The callback is registered only when this activity had no
	 * client before, so a second call does not register twice.
	 */
	private void startEPGClient() {
		if (epgClient == null) {
			epgClient = BulkEPGClient.getInstance();
			if (epgClient == null) {
				epgClient = BulkEPGClient.startClient(getApplicationContext(), null);
			} else {
				epgClient.getStatusUpdate();
			}
			epgClient.registerCallback(this);
		} else {
			epgClient.getStatusUpdate();
		}
	}

	/**
	 * Drops this activity's callback first and then stops the shared client, even when this
	 * activity held no reference to it.
	 */
	private void stopEPGClient() {
		if (epgClient != null) {
			epgClient.unregisterCallback(this);
			epgClient = null;
		}
		BulkEPGClient.stopClient(getApplicationContext());
	}

	@Override
	public void onCompletion(int taskType, Object message) {
		switch (taskType) {
		// EPG update status
		case BulkEPGObserver.COMMAND_TYPE_UPDATE_STATUS: {
			BulkEPGData statusData = (BulkEPGData) message;
			String minDate = statusData.date;
			BulkEPGData tmpData = (BulkEPGData) statusData.data;
			String maxDate = tmpData.date;
			Boolean isProgressOn = (Boolean) tmpData.data;
			Logger.log("Update Status " + isProgressOn + "/" + waitForData + "/" + minDate + "/" + maxDate);
			if (waitForData) {
				// Waiting continues while a download is running and the data covers zero days or
				// fewer. Null or unparseable dates also count, because daysBetween returns -1. For
				// example, earliest and latest on the same day give 0, so the wait continues.
				if (isProgressOn && daysBetween(minDate, maxDate) <= 0) {
					showDialog(getString(R.string.msg_please_wait), getString(R.string.progress_downloading_epg_data), dialogCancelListener);
				} else {
					dismissDialog();
					// Once the download has stopped or covers at least one day, a non-null start
					// date ends the wait for good. A null start date is reported as a network
					// error, closes the activity when the alert is acknowledged, and stops the EPG
					// client.
					if (statusData.date != null) {
						waitForData = false;
					} else {
						showGenericErrorDialogWithFinish(getResources().getString(R.string.http_network_connection_error));
						Logger.log_error("CRITICAL:: EPG Download failed while login");
						stopEPGClient();
					}
				}
			}
			break;
		}
		default: {
			break;
		}
		}
	}
	
	/**
	 * Counts whole days from start to end by adding one day to start until it is no longer before
	 * end. When end is two days after start, the loop runs twice and returns 2. Equal dates, or an
	 * end before the start, give 0. A null argument or a parse failure gives -1, because the
	 * exception is thrown before days is set to 0.
	 */
	private int daysBetween(String start, String end) {
		int days = -1;
		if (start != null && end != null) {
			try {
			    SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");
			    // Both dates are parsed in GMT, so the one-day steps are not shifted by local
			    // daylight-saving changes.
			    sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
			    Calendar startTime = Calendar.getInstance();
			    startTime.setTime(sdf.parse(start));
			    Calendar endTime = Calendar.getInstance();
			    endTime.setTime(sdf.parse(end));
			    days = 0;
			    while (startTime.before(endTime)) {
			        startTime.add(Calendar.DAY_OF_MONTH, 1);
			        days++;
			    }
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	    
	    return days;
	}
	
	private void showLoginView() {
		PrefUtils.setUsername(getApplicationContext(), null);
		PrefUtils.setPassword(getApplicationContext(), null);
    	usernameView.setText(null);
    	passwdView.setText(null);
    	currentView = LAYOUT_LOGIN_VIEW;
    	updateUI();
	}
	
	private AlertDialog ErrorAlert(String title, String message, DialogInterface.OnClickListener onClickDialog, DialogInterface.OnCancelListener onCancelClick) {
		// The alert ignores touches outside it. The back key still cancels it, and then
		// onCancelClick runs in place of the OK handler.
		AlertDialog alertbox = new AlertDialog.Builder(this)
				.setTitle(title).setMessage(message)
				.setPositiveButton(getResources().getString(R.string.label_ok),
						onClickDialog)
				.setOnCancelListener(onCancelClick).create();
		alertbox.setCanceledOnTouchOutside(false);
		return alertbox;
	}

	
	public void showDialog(String title, String message, DialogInterface.OnCancelListener cancelListener) {
		return;
	}

	public void dismissDialog() {
		return;
	}

	private void showGenericErrorDialogWithFinish(String message) {
		showGenericErrorDialogWithFinish(message, true);
	}

	private void showGenericErrorDialogWithFinish(String message, boolean finish) {
		// The flag is copied to a final local so both anonymous listeners can read it.
		final boolean shouldFinish = finish;
		AlertDialog alertbox = ErrorAlert(
				getResources().getString(R.string.label_error),
				message,
				new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog,int arg1) {
						dialog.dismiss();
						loadingText.setVisibility(View.VISIBLE);
						if (shouldFinish) {
							finish();
						}
					}
				},
				new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						dialog.dismiss();
						loadingText.setVisibility(View.VISIBLE);
						if (shouldFinish) {
							finish();
						}						
					}
				});
		// The loading text is hidden while the alert is up and shown again when it is acknowledged
		// or cancelled, whether or not the activity then finishes.
		loadingText.setVisibility(View.INVISIBLE);
		alertbox.show();
	}
	
	/**
	 * Step of the chain after a valid subscription check. Its response sets the clock offset and
	 * continues with downloadLogos.
	 */
	private void getServerTime() {
		Logger.log_info("Fetch Server time...");
		
		httpManager = new HttpManager(HDefines.HTTP_REQUEST_GET_SERVER_TIME, "https://www.videoservice.example", mGetServerTime, getApplicationContext(), getResources().getString(R.string.msg_please_wait),
				"Validating user credentials...");
		httpManager.execute();
	}
	
	private void authenticateUser() {
		Logger.log_info("Authenticating user...");
		
		httpManager = new HttpManager(HDefines.HTTP_REQUEST_AUTHENTICATE_USER, "https://www.videoservice.example", mAuthentcateUser, getApplicationContext(), getResources().getString(R.string.msg_please_wait),
				"Validating user credentials...");
		httpManager.execute();
	}
	
	/**
	 * The main sign-in entry, used from onCreate, the Enter key, the authenticate button, onResume
	 * and a failed subscription check. Each call replaces httpManager.
	 */
	private void authenticateUserAndGetDetails() {
		Logger.log_info("Authenticating user...");

		httpManager = new HttpManager(HDefines.HTTP_REQUEST_AUTHENTICATE_USER_AND_GET_DETAILS, "https://www.videoservice.example", mAuthentcateUserAndGetDetails, getApplicationContext(), getResources().getString(R.string.msg_please_wait),
				"Validating user credentials...");
		httpManager.execute();
	}

	/**
	 * The response handler clears the stored credentials and returns to the login form.
	 */
	private void logoutUser() {
		Logger.log_info("Logging out user...");

		httpManager = new HttpManager(HDefines.HTTP_REQUEST_LOGOUT_USER, "https://www.videoservice.example", mLogoutUser, getApplicationContext(), getResources().getString(R.string.msg_please_wait),
				getResources().getString(R.string.msg_logging_out));
		httpManager.execute();
	}
	
	private void getChannelList() {
		// The "countrycode" segment of the path is replaced by countryCode, so the list fetched
		// matches the country from the last auth-and-details response.
		String channelListURL = "http://epg.videoservice.example/epg/v3/countrycode/channels/channels.xml.gz".replace("countrycode", countryCode);
		Logger.log_info("Getting channel list..." + channelListURL);

		httpManager = new HttpManager(HDefines.HTTP_REQUEST_GET_CHANNEL_LIST, channelListURL, mGetChannelList, getApplicationContext(), getResources().getString(R.string.msg_please_wait),
				getResources().getString(R.string.msg_fetching_channels));
		httpManager.execute();
	}
	
	/**
	 * Its success calls getChannelList, so logos are always fetched before the channel list in
	 * this chain.
	 */
	private void downloadLogos() {
		Logger.log_info("Getting channel logos...");
		
		httpManager = new HttpManager(HDefines.HTTP_REQUEST_DOWNLOAD_LOGOS, "https://www.videoservice.example", mDownloadLogos, getApplicationContext(), getResources().getString(R.string.msg_please_wait),
				getResources().getString(R.string.msg_retrieve_info));
		httpManager.execute();
	}
	
	private void getSelectedVideoUrl() {
		
		ChannelData channelData = (ChannelData) ga.getSelectedItem();
		// With no selected gallery item, nothing is requested and only an error is logged.
		if (channelData != null) {
			Logger.log_info("Getting video url for " + channelData.channelName);
			
			httpManager = new HttpManager(HDefines.HTTP_REQUEST_GET_VIDEO_URL, "https://www.videoservice.example", mGetVideoUrl, getApplicationContext(), getResources().getString(R.string.msg_please_wait),
					"Validating user credentials...");
			httpManager.execute();
		} else {
			Logger.log_error("CRITICAL::: No selected item in gallery....");
		}
		
	}

	private void checkSubsValidity() {
		Logger.log_info("Checking subscription validity...");
		
		httpManager = new HttpManager(9, "https://www.videoservice.example", mcheckSubsValidity, getApplicationContext(), getResources().getString(R.string.msg_please_wait),
				"Validating user credentials...");
		httpManager.execute();
	}
	
	
	/**
	 * Handles the server-time step. It stores the clock offset, starts the logo download, and
	 * shows favourites right away when a cached list and a logos date are both present.
	 */
	private HttpManagerFunction	mGetServerTime = new HttpManagerFunction() {

		@Override
		public int setRequestData(HttpRequestData data) {
			httpStopper.bStop = false;
			((HttpGetServerTimeRequestData)data).respFormat = "xml";
			data.SetStopReference(httpStopper);
			return 0;
		}

		@Override
		public int getResponseData(HttpResponseData resp) {
			if (resp != null) {
				if (resp.responseCode == 0) {
					long serverTime = ((HttpGetServerTimeResponseData)resp).epochTime;
					if (serverTime > 0) {
						// The offset is server seconds minus device seconds. For example, a server
						// 100 seconds ahead of the device clock gives 100.
						long diff = serverTime - System.currentTimeMillis()/1000;
						Logger.log("OFF " + diff);
						DateUtils.setTimeOffset(diff);
						// The logo download starts before the cached list is read, so the
						// favourites view can appear from the cache while the refresh chain still
						// runs.
						downloadLogos();
						try {
							channelList = PrefUtils.getChannelList(getApplicationContext());
							String downloadDate = PrefUtils.getLogosDownloadDate(getApplicationContext());
							if (channelList != null && downloadDate != null) {
								SelectedDataHolder.getInstance().setSelectedChannelList(channelList);
								// Without both a cached list and a logos download date, the view
								// stays as it was until the channel list response arrives.
								currentView = LAYOUT_FAVORITES_VIEW;
							}
							updateUI();
						} catch (Exception e) {
							e.printStackTrace();
						}
				    }
				} else {
					dismissDialog();
					String errorMessage = HCommonUtils.getErrorString(getApplicationContext(), resp.responseCode);
					Logger.log_error("Fetch server time error " + resp.responseCode);
					showGenericErrorDialogWithFinish(errorMessage);
				}
			}
			
			return 0;
		}

		@Override
		public void onCancelled() {
			
		}
		
	};
	
	/**
	 * First step of a separate chain: authenticate, then checkSubsValidity, then getServerTime.
	 */
	private HttpManagerFunction	mAuthentcateUser = new HttpManagerFunction() {

		@Override
		public int setRequestData(HttpRequestData data) {
			httpStopper.bStop = false;
			// On the login form the typed credentials are sent; in any other view the stored ones
			// are sent.
			if (currentView == LAYOUT_LOGIN_VIEW) {
				((HttpAuthenticateRequestData)data).userName = usernameView.getText().toString();
				((HttpAuthenticateRequestData)data).password = passwdView.getText().toString();
			} else {
				((HttpAuthenticateRequestData)data).userName = PrefUtils.getUsername(getApplicationContext());
				((HttpAuthenticateRequestData)data).password = PrefUtils.getPassword(getApplicationContext());
			}
			// The loading view is shown from inside setRequestData, so every sign-in hides the
			// login form while the request runs.
			loadingText.setText(getResources().getString(R.string.msg_signing_in));
			currentView = LAYOUT_LOADING_VIEW;
			updateUI();
			showDialog(getResources().getString(R.string.msg_please_wait), getResources().getString(R.string.msg_authenticating_user), dialogCancelListener);
			data.SetStopReference(httpStopper);
			return 0;
		}

		@Override
		public int getResponseData(HttpResponseData resp) {
			if (resp != null) {
				Logger.log_info("User auth status " + resp.status);
				dismissDialog();
				if (resp.responseCode == 0) {
					if (resp.status == HDefines.STATUS_SUCCESS) {
						accessToken = ((HttpAuthenticateResponseData)resp).accessToken;
						// Credentials are stored only when both fields hold text. A sign-in from
						// stored values with empty fields leaves the saved credentials as they
						// are.
						if (usernameView.getText() != null && !usernameView.getText().toString().equals("") && 
								(passwdView.getText() != null && !passwdView.getText().toString().equals(""))) {
							PrefUtils.setUsername(getApplicationContext(), usernameView.getText().toString());
							PrefUtils.setPassword(getApplicationContext(), passwdView.getText().toString());
						}
						PrefUtils.setAccessToken(getApplicationContext(), accessToken);
						// The token is saved before checkSubsValidity runs, because that request
						// reads it from PrefUtils.
						checkSubsValidity();
					} else {
						Toast.makeText(getApplicationContext(), getResources().getString(R.string.err_msg_invalid_user_credentials), Toast.LENGTH_SHORT).show();
						currentView = LAYOUT_LOGIN_VIEW;
						updateUI();
					}
				} else {
					String errorMessage = HCommonUtils.getErrorString(getApplicationContext(), resp.responseCode);
					Logger.log_error("User Authentication error " + resp.responseCode);
					Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_SHORT).show();
					// A transport error sends the user back to the login form with the error text
					// as a toast.
					currentView = LAYOUT_LOGIN_VIEW;
					updateUI();
				}
			}
			
			return 0;
		}
		@Override
		public void onCancelled() {
			
		}
		
	};
	
	/**
	 * Handles the combined sign-in, which returns token, country, subscription end, channel
	 * version and server time in one response.
	 */
	private HttpManagerFunction	mAuthentcateUserAndGetDetails = new HttpManagerFunction() {
		
		@Override
		public int setRequestData(HttpRequestData data) {
			httpStopper.bStop = false;
			// The stored access token is sent only with the stored credentials, not with
			// credentials typed on the login form.
			if (currentView == LAYOUT_LOGIN_VIEW) {
				((HttpAuthenticateAndGetDetailsRequestData)data).userName = usernameView.getText().toString();
				((HttpAuthenticateAndGetDetailsRequestData)data).password = passwdView.getText().toString();
			} else {
				((HttpAuthenticateAndGetDetailsRequestData)data).userName = PrefUtils.getUsername(getApplicationContext());
				((HttpAuthenticateAndGetDetailsRequestData)data).password = PrefUtils.getPassword(getApplicationContext());
				((HttpAuthenticateAndGetDetailsRequestData)data).accessToken = PrefUtils.getAccessToken(getApplicationContext());
			}
			loadingText.setText(getResources().getString(R.string.msg_signing_in));
			currentView = LAYOUT_LOADING_VIEW;
			updateUI();
			showDialog(getResources().getString(R.string.msg_please_wait), getResources().getString(R.string.msg_authenticating_user), dialogCancelListener);
			data.SetStopReference(httpStopper);
			return 0;
		}

		@Override
		public int getResponseData(HttpResponseData resp) {
			if (resp != null) {
				Logger.log_info("User auth and det status " + resp.status);
				dismissDialog();
				if (resp.responseCode == 0) {
					if (resp.status == HDefines.STATUS_SUCCESS) {
						accessToken = ((HttpAuthenticateAndGetDetailsResponseData)resp).accessToken;
						countryCode = ((HttpAuthenticateAndGetDetailsResponseData)resp).countryCode;
						if (usernameView.getText() != null && !usernameView.getText().toString().equals("") && 
								(passwdView.getText() != null && !passwdView.getText().toString().equals(""))) {
							PrefUtils.setUsername(getApplicationContext(), usernameView.getText().toString());
							PrefUtils.setPassword(getApplicationContext(), passwdView.getText().toString());
						}
						PrefUtils.setAccessToken(getApplicationContext(), accessToken);
						// The subscription end time is saved from this response, so this path does
						// not use the separate validity check.
						PrefUtils.setSubscriptionValidity(getApplicationContext(), ((HttpAuthenticateAndGetDetailsResponseData)resp).subsEndTime);
						
						currChannelVersion = ((HttpAuthenticateAndGetDetailsResponseData)resp).channelVersion;
						String prevChannelVersion = PrefUtils.getChannelVersion(getApplicationContext());
						String prevCountryCode = PrefUtils.getCountryCode(getApplicationContext());
						// The cached list is read before any refresh. A read failure leaves cList
						// null, which forces a refresh below.
						ChannelList cList = null;
						try {
							cList = PrefUtils.getChannelList(getApplicationContext());
						} catch (Exception e) {
							e.printStackTrace();
						}
						long serverTime = ((HttpAuthenticateAndGetDetailsResponseData)resp).serverTime;
						// Everything that follows needs a positive server time. Without one, none
						// of it runs and the view stays on loading.
						if (serverTime > 0) {
							long diff = serverTime - System.currentTimeMillis()/1000;
							Logger.log("OFF " + diff);
							DateUtils.setTimeOffset(diff);
							Logger.log("Curr channel version " + currChannelVersion + " previous " + prevChannelVersion);
							Logger.log("country Codes " + countryCode + " previous " + prevCountryCode);
							Logger.log("Chnnel list " + cList);
							// The list is refreshed when the channel version or country code
							// differs from the stored value, or when no list is cached. For
							// example, a stored version "3" against a returned "4" clears the
							// cache and starts the logo, then channel-list, download.
							if ((currChannelVersion != null && !currChannelVersion.equals(PrefUtils.getChannelVersion(getApplicationContext())))
									|| (countryCode != null && !countryCode.equals(PrefUtils.getCountryCode(getApplicationContext())))
									|| cList == null) {
								try {
									// Clearing the cached list makes the read just below return
									// null, so favourites stay hidden until mGetChannelList shows
									// them for a user with no cached list.
									PrefUtils.saveChannelList(getApplicationContext(), null);
								} catch (IOException e) {
									e.printStackTrace();
								}
								downloadLogos();
							}
							try {
								channelList = PrefUtils.getChannelList(getApplicationContext());
								String downloadDate = PrefUtils.getLogosDownloadDate(getApplicationContext());
								if (channelList != null && downloadDate != null) {
									SelectedDataHolder.getInstance().setSelectedChannelList(channelList);
									currentView = LAYOUT_FAVORITES_VIEW;
								}
								updateUI();
							} catch (Exception e) {
								e.printStackTrace();
							}
					    }
					} else if (resp.status == HDefines.STATUS_COUNTRY_NOT_SUPPORTING) {
						// Country mismatch: clear user credentials
						PrefUtils.setUsername(getApplicationContext(), null);
						PrefUtils.setPassword(getApplicationContext(), null);
						// Restart the login view, which shows the mismatch toast
						Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
						intent.putExtra("show_popup_country_mismatch", true);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						// Same relaunch as the mismatch path in onResume: the credentials are
						// already cleared and the extra asks for the mismatch toast.
						startActivity(intent);
					} else if (resp.status == 2) {
						// Too many login sessions
						showGenericErrorDialogWithFinish(getResources().getString(R.string.err_msg_max_login_session), false);
						// Passing false keeps the activity open when the alert is closed, so the
						// user can try again from the login form.
						currentView = LAYOUT_LOGIN_VIEW;
						updateUI();
					} else {
						// Any other status counts as wrong credentials and returns to the login
						// form.
						Toast.makeText(getApplicationContext(), getResources().getString(R.string.err_msg_invalid_user_credentials), Toast.LENGTH_SHORT).show();
						currentView = LAYOUT_LOGIN_VIEW;
						updateUI();
					}
				} else {
					String errorMessage = HCommonUtils.getErrorString(getApplicationContext(), resp.responseCode);
					Logger.log_error("User Authentication error " + resp.responseCode);
					Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_SHORT).show();
					currentView = LAYOUT_LOGIN_VIEW;
					updateUI();
				}
			}
			return 0;
		}

		@Override
		public void onCancelled() {
			
		}
	};
	
	/**
	 * Any non-null response, whatever its status, clears the stored credentials and shows the
	 * login form.
	 */
	private HttpManagerFunction	mLogoutUser = new HttpManagerFunction() {

		@Override
		public int setRequestData(HttpRequestData data) {
			httpStopper.bStop = false;
			((HttpLogoutRequestData)data).respFormat = "xml";
			((HttpLogoutRequestData)data).accessToken = PrefUtils.getAccessToken(getApplicationContext());
			showDialog(getResources().getString(R.string.msg_please_wait), getResources().getString(R.string.msg_logging_out), dialogCancelListener);
			data.SetStopReference(httpStopper);
			return 0;
		}

		@Override
		public int getResponseData(HttpResponseData resp) {
			if (resp != null) {
				Logger.log_info("User logout status " + resp.status);
				dismissDialog();
				PrefUtils.setUsername(getApplicationContext(), null);
				PrefUtils.setPassword(getApplicationContext(), null);
		    	usernameView.setText(null);
		    	passwdView.setText(null);
				currentView = LAYOUT_LOGIN_VIEW;
				updateUI();
			}
			return 0;
		}

		@Override
		public void onCancelled() {
			
		}
		
	};
	
	/**
	 * Fetches and caches the channel list. On success it also saves the channel version and
	 * country code that onResume and the next sign-in compare against.
	 */
	private HttpManagerFunction	mGetChannelList = new HttpManagerFunction() {
		
		@Override
		public int setRequestData(HttpRequestData data) {
			httpStopper.bStop = false;
			((HttpGetChannelListRequestData)data).respFormat = "xml";
			((HttpGetChannelListRequestData)data).modifiedSince = PrefUtils.getChannelListDownloadDate(getApplicationContext());
			data.SetStopReference(httpStopper);
			return 0;
		}
		
		@Override
		public int getResponseData(HttpResponseData resp) {
			if (resp != null) {
				boolean dismissDialog = true;
				Logger.log_info("Fetch channel list status " + resp.status);
				if (resp.responseCode == 0) {
					// Status 2: channel list not modified since last download
					if (resp.status != HDefines.STATUS_SUCCESS && resp.status != HDefines.STATUS_DATA_NOT_MODIFIED) {
					// On a failed authentication the saved token is cleared and the login form is
					// shown. Other failure statuses only show a server-error toast.
					if (resp.status == HDefines.STATUS_AUTHENTICATION_FAILED) {
						Toast.makeText(getApplicationContext(), getResources().getString(R.string.err_msg_session_expired), Toast.LENGTH_SHORT).show();
						PrefUtils.setAccessToken(getApplicationContext(), null);
						currentView = LAYOUT_LOGIN_VIEW;
						updateUI();
					} else {
						Toast.makeText(getApplicationContext(), getResources().getString(R.string.err_msg_server_error), Toast.LENGTH_SHORT).show();
					}
				} else {
						dismissDialog = false;
						// Whether a list was cached is checked before the new list is saved, so a
						// first download can be told apart from a refresh.
						boolean isNewUser = false;
						try {
							ChannelList list = PrefUtils.getChannelList(getApplicationContext());
							if (list == null) {
								isNewUser = true;
							}
						} catch (Exception e) {
							
						}
						if (resp.status == HDefines.STATUS_SUCCESS) {
							channelList = ((HttpGetChannelListResponseData)resp).channelList;
							try {
								PrefUtils.saveChannelList(getApplicationContext(), channelList);
							} catch (IOException e) {
								e.printStackTrace();
							}
							String downloadDate = ((HttpGetChannelListResponseData)resp).downloadDate;
							if (downloadDate != null) {
								PrefUtils.setChannelListDownloadDate(getApplicationContext(), downloadDate);
							}
							// Version and country code are saved only with a freshly downloaded
							// list, not on a not-modified answer.
							PrefUtils.setChannelVersion(getApplicationContext(), currChannelVersion);
							PrefUtils.setCountryCode(getApplicationContext(), countryCode);
						} else {
							try {
								// On not-modified the cached copy is used. A read failure leaves
								// channelList as it was.
								channelList = PrefUtils.getChannelList(getApplicationContext());
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						SelectedDataHolder.getInstance().setSelectedChannelList(channelList);
						// Only a user who had no cached list is moved to favourites here. With a
						// cached list the view was already switched by the sign-in response.
						if (isNewUser) {
							currentView = LAYOUT_FAVORITES_VIEW;
							updateUI();
						}
						// The favourites migration starts after channelList is set, because the
						// task matches favourites against it.
						FavoritesUpdateAsyncTask updateFavoritesAsyncTask = new FavoritesUpdateAsyncTask();
						updateFavoritesAsyncTask.execute();
					}
				} else {
					String errorMessage = HCommonUtils.getErrorString(getApplicationContext(), resp.responseCode);
					Logger.log_error("User Authentication error " + resp.responseCode);
					Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_SHORT).show();
				}
				// When the list arrives, the dialog is left alone here; every other outcome
				// dismisses it.
				if (dismissDialog) {
					dismissDialog();
				}
			}
			return 0;
		}

		@Override
		public void onCancelled() {
			
		}
		
	};
	
	/**
	 * Downloads the channel logo archive and, on success, continues to the channel list.
	 */
	private HttpManagerFunction	mDownloadLogos = new HttpManagerFunction() {
		
		@Override
		public int setRequestData(HttpRequestData data) {
			httpStopper.bStop = false;
			((HttpDownloadLogosRequestData)data).respFormat = "zip";
			((HttpDownloadLogosRequestData)data).filename = "channel_logos";
			((HttpDownloadLogosRequestData)data).context = getApplicationContext();
			((HttpDownloadLogosRequestData)data).requestType = "clogos";
			((HttpDownloadLogosRequestData)data).modifiedSince = PrefUtils.getLogosDownloadDate(getApplicationContext());
			data.SetStopReference(httpStopper);
			return 0;
		}

		@Override
		public int getResponseData(HttpResponseData resp) {
			if (resp != null) {
				Logger.log_info("Fetch channel logo status " + resp.status);
				boolean dismissDialog = true;
				if (resp.responseCode == 0) {
					if (resp.status == HDefines.STATUS_SUCCESS) {
						dismissDialog = false;
						String downloadDate = ((HttpDownloadLogosResponseData)resp).downloadDate;
						if (downloadDate != null) {
							PrefUtils.setLogosDownloadDate(getApplicationContext(), downloadDate);
						}
						// Only a successful logo download starts the channel list request.
						getChannelList();
					} else if (resp.status == HDefines.STATUS_AUTHENTICATION_FAILED) {
						Toast.makeText(getApplicationContext(), getResources().getString(R.string.err_msg_session_expired), Toast.LENGTH_SHORT).show();
						PrefUtils.setAccessToken(getApplicationContext(), null);
						currentView = LAYOUT_LOGIN_VIEW;
						updateUI();
					} else {
						showGenericErrorDialogWithFinish(getResources().getString(R.string.err_msg_server_error));
						// Clearing the logos date makes the next run download all logos. It also
						// stops the cached-list shortcut to favourites, which needs that date.
						PrefUtils.setLogosDownloadDate(getApplicationContext(), null);
					}
				} else {
					String errorMessage = HCommonUtils.getErrorString(getApplicationContext(), resp.responseCode);
					Logger.log_error("User Authentication error " + resp.responseCode);
					showGenericErrorDialogWithFinish(errorMessage);
					PrefUtils.setLogosDownloadDate(getApplicationContext(), null);
				}
				if (dismissDialog) {
					dismissDialog();
				}
			}
			return 0;
		}

		@Override
		public void onCancelled() {
			
		}
		
	};
	
	/**
	 * Asks for the selected channel's stream URL and, on success, opens the player with the URL,
	 * channel id and current list.
	 */
	private HttpManagerFunction	mGetVideoUrl = new HttpManagerFunction() {
		
		@Override
		public int setRequestData(HttpRequestData data) {
			httpStopper.bStop = false;
			((HttpGetVideoUrlRequestData)data).accessToken = PrefUtils.getAccessToken(getApplicationContext());
			((HttpGetVideoUrlRequestData)data).respFormat = "xml";
			((HttpGetVideoUrlRequestData)data).channelId = ((ChannelData)ga.getSelectedItem()).channelId;
			showDialog(getResources().getString(R.string.msg_please_wait), getResources().getString(R.string.msg_fetching_video_url), dialogCancelListener);
			data.SetStopReference(httpStopper);
			return 0;
		}

		@Override
		public int getResponseData(HttpResponseData resp) {
			if (resp != null) {
				Logger.log_info("Get video url status " + resp.status);
				dismissDialog();
				if (resp.responseCode == 0) {
					if (resp.status == HDefines.STATUS_SUCCESS) {
						String url = ((HttpGetVideoUrlResponseData)resp).hlsUrl;
						Logger.log("URL is " + url);
						EPGProgramDataProvider epgDataProvider = new EPGProgramDataProvider(LoginActivity.this);
						SelectedDataHolder.getInstance().setSelectedEventData(null);
						Intent intent = new Intent();
						intent.setClass(LoginActivity.this, (DeviceCapablities.isMediaCodecSupported()) ? MediaActivity.class : VideoActivity.class);
						intent.putExtra("video_url", url);
						intent.putExtra("channel_id", ((ChannelData)ga.getSelectedItem()).channelId);
						intent.putExtra("channel_list", channelList);
						ProgramDataProviderHolder.setProvider(epgDataProvider);
						startActivity(intent);
					} else if (resp.status == HDefines.STATUS_COUNTRY_NOT_SUPPORTING) {
						// Country mismatch: clear user credentials
						PrefUtils.setUsername(getApplicationContext(), null);
						PrefUtils.setPassword(getApplicationContext(), null);
						// Restart the login view, which shows the mismatch toast
						Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
						intent.putExtra("show_popup_country_mismatch", true);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
					} else if (resp.status == HDefines.STATUS_AUTHENTICATION_FAILED) {
						Toast.makeText(getApplicationContext(), getResources().getString(R.string.err_msg_session_expired), Toast.LENGTH_SHORT).show();
						PrefUtils.setAccessToken(getApplicationContext(), null);
						currentView = LAYOUT_LOGIN_VIEW;
						updateUI();
					} else {
						// For other statuses the message text from the server is shown as is.
						Toast.makeText(getApplicationContext(), ((HttpGetVideoUrlResponseData)resp).message, Toast.LENGTH_SHORT).show();
					}
				} else {
					String errorMessage = HCommonUtils.getErrorString(getApplicationContext(), resp.responseCode);
					Logger.log_error("User Authentication error " + resp.responseCode);
					Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_SHORT).show();
				}
			}
			return 0;
		}

		@Override
		public void onCancelled() {
			
		}
		
	};
	
	/**
	 * Subscription check in the authenticate-only chain. It leads to getServerTime on status 0 and
	 * otherwise falls back to the full auth-and-details sign-in.
	 */
	private HttpManagerFunction	mcheckSubsValidity = new HttpManagerFunction() {

		@Override
		public int setRequestData(HttpRequestData data) {
			httpStopper.bStop = false;
			((HttpCheckSubsValidityRequestData)data).accessToken = PrefUtils.getAccessToken(getApplicationContext());
			((HttpCheckSubsValidityRequestData)data).respFormat = "xml";
			// The loading text switches from signing in to the program loading message for this
			// step.
			loadingText.setText(getResources().getString(R.string.epg_program_loading));
			showDialog(getResources().getString(R.string.msg_please_wait), getResources().getString(R.string.msg_retrieve_info), dialogCancelListener);
			data.SetStopReference(httpStopper);
			return 0;
		}

		@Override
		public int getResponseData(HttpResponseData resp) {
			if (resp != null) {
				Logger.log_info("User subs validity status " + resp.status);
				boolean dismissDialog = true;
				if (resp.responseCode == 0) {
					// Status 0 saves the subscription end time and continues to server time. Every
					// other status retries through authenticateUserAndGetDetails. Both keep the
					// dialog up for the next request.
					if (resp.status == 0) {
						dismissDialog = false;
						PrefUtils.setSubscriptionValidity(getApplicationContext(), ((HttpCheckSubsValidityResponseData)resp).epochEndTime);
						getServerTime();
					} else {
						dismissDialog = false;
						authenticateUserAndGetDetails();
					}
				} else {
					// A transport error shows an alert that closes the activity when acknowledged.
					showGenericErrorDialogWithFinish(HCommonUtils.getErrorString(getApplicationContext(), resp.responseCode));
				}
				if (dismissDialog) {
					dismissDialog();
				}
			}
			return 0;
		}

		@Override
		public void onCancelled() {
			
		}
		
	};
	
	/**
	 * Cancelling a wait dialog ends the whole screen: the latest request is cancelled and the
	 * activity finishes.
	 */
	protected DialogInterface.OnCancelListener dialogCancelListener = new DialogInterface.OnCancelListener() {
		
		@Override
		public void onCancel(DialogInterface dialog) {
			if (httpManager != null) {
				httpManager.cancel(true);
			}
			finish();
		}
	};

}
