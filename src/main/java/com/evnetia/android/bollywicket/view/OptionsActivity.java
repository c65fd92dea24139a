/*
 * Runs the account options screen. A menu of buttons switches one shared detail area between five
 * panels: personal details, video preferences, subscriptions, card details and more info.
 * `currentView` records which panel is showing and `updateUi` redraws the screen to match it.
 * Opening the personal or subscription panel starts a server request, and the save button
 * validates the visible panel and sends it. Every request runs through an `HttpManager` built with
 * one of the anonymous `HttpManagerFunction` callbacks. Each callback fills its request from
 * preferences and form fields and shows the shared progress dialog, then on response dismisses the
 * dialog and reports the outcome in the form, a label or a toast.
 */
package com.evnetia.android.bollywicket.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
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
import com.evnetia.android.bollywicket.http.request.HttpCheckSubsValidityRequestData;
import com.evnetia.android.bollywicket.http.request.HttpGetUserDataRequestData;
import com.evnetia.android.bollywicket.http.request.HttpLogoutRequestData;
import com.evnetia.android.bollywicket.http.request.HttpSetCreditCardInfoRequestData;
import com.evnetia.android.bollywicket.http.request.HttpSetUserDataRequestData;
import com.evnetia.android.bollywicket.http.request.HttpSubscribePackageRequestData;
import com.evnetia.android.bollywicket.http.response.HttpCheckSubsValidityResponseData;
import com.evnetia.android.bollywicket.http.response.HttpGetUserDataResponseData;
import com.evnetia.android.bollywicket.http.response.HttpSetCreditCardInfoResponseData;
import com.evnetia.android.bollywicket.http.response.HttpSetUserDataResponseData;
import com.evnetia.android.bollywicket.http.response.HttpSubscribePackageResponseData;
import com.evnetia.android.bollywicket.register.validator.CreditCardDetailsValidator;
import com.evnetia.android.bollywicket.register.validator.PersonalDetailsValidator;
import com.evnetia.android.bollywicket.register.validator.ValidationResult;
import com.evnetia.android.bollywicket.util.CountryList;
import com.evnetia.android.bollywicket.util.CustomFont;
import com.evnetia.android.bollywicket.util.DateUtils;
import com.evnetia.android.bollywicket.util.PrefUtils;
import com.evnetia.android.bollywicket.view.adapter.CountryListAdapter;
import com.evnetia.sdk.Logger;

/**
 * Serves as the click listener for all seven buttons and tells them apart by view id in `onClick`.
 */
public class OptionsActivity extends Activity implements View.OnClickListener {

	/**
	 * Panel ids stored in `currentView`. `updateUi` and `handleUpdateButton` switch on them, so a
	 * new panel needs a case in both as well as a button case in `onClick`.
	 */
	private static final int LAYOUT_SELECT_VIEW = 0; 
	private static final int LAYOUT_PERSONAL_INFO = 1;
	private static final int LAYOUT_VIDEO_PREFS = 2;
	private static final int LAYOUT_SUBSCRIPTIONS = 3;
	private static final int LAYOUT_CREDIT_INFO = 4;
	private static final int LAYOUT_MORE_INFO = 5;
	/**
	 * Starts at the menu, so the first `updateUi` call in `onCreate` shows only the button list
	 * and sends no request.
	 */
	private int currentView = LAYOUT_SELECT_VIEW;
	private CountryList countryList;
	/**
	 * The last user record received from the server, set only by a successful fetch response and
	 * read by `setRegistrationData`. It stays null until then, and while it is null
	 * `setRegistrationData` does nothing.
	 */
	private RegistrationData regData = null;
	private LinearLayout selectViewLayout,
						 detailViewLayout,
						 personalInfoLayout,
						 videoPrefsLayout,
						 subscriptionsLayout,
						 creditInfoLayout,
						 moreInfoLayout;
	private Button personalInfoButton, 
				   videoPrefsButton,
				   subscriptionsButton,
				   creditInfoButton,
				   moreInfoButton,
				   saveButton,
				   logoutButton;
	private Spinner cardTypeSpinner, monthSpinner, yearSpinner;
	private TextView optionsSelectHeader, optionsHeader;
	/**
	 * Package radio group, read when the subscribe request is filled and not when the CVV prompt
	 * opens.
	 */
	RadioGroup subsGroup;
	/**
	 * Shared by every request: each `setRequestData` resets `bStop` to false and then attaches
	 * this same object to its request.
	 */
	private HttpStopObject httpStopper;
	/**
	 * Holds only the most recently started request, because each helper overwrites it. The cancel
	 * listener can therefore reach only that one.
	 */
	private HttpManager httpManager;
	/**
	 * Created lazily by `showDialog` and set back to null by `dismissDialog`, so a request that
	 * starts after a dismissal gets a fresh dialog.
	 */
	private ProgressDialog    progressDialog;
	/**
	 * Fetch callback. It sends the stored access token and asks for an XML response. On success it
	 * keeps the returned record in `regData` and copies it into the personal details form.
	 */
	private HttpManagerFunction mGetUserData = new HttpManagerFunction(){
		@Override
		public int setRequestData(HttpRequestData data) {
			httpStopper.bStop = false;
			((HttpGetUserDataRequestData) data).accessToken = 
				PrefUtils.getAccessToken(getApplicationContext());
			((HttpGetUserDataRequestData) data).respFormat = "xml";
			showDialog(getResources().getString(R.string.msg_please_wait), 
						getResources().getString(R.string.msg_fetching_user_data),
						dialogCancelListener);
			data.SetStopReference(httpStopper);
			return 0;
		}

		@Override
		public int getResponseData(HttpResponseData data) {
			if(data != null) {
				Logger.log_info("User data fetch status " + data.status);
				dismissDialog();
				// `responseCode` is checked before `status`. A nonzero `responseCode` is a
				// transport-level failure that `HCommonUtils` turns into text. `status` carries
				// the server's own verdict, with `errMsg` as its reason when it fails.
				if(data.responseCode == 0) {
					if(data.status == HDefines.STATUS_SUCCESS) {
						regData = ((HttpGetUserDataResponseData)data).regData;
						setRegistrationData();
					} else {
						String errMsg = ((HttpGetUserDataResponseData)data).errMsg;
						Toast.makeText(getApplicationContext(), errMsg, 
								Toast.LENGTH_SHORT).show();
					}
				} else {
					// Error occurred
					String responseDetail = HCommonUtils.getErrorString(
							getApplicationContext(), data.responseCode);
					Logger.log_error("User data fetch error " + data.responseCode);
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
	 * Update callback. The request record is built from the form at send time by
	 * `getRegistrationData`, so it holds whatever the fields contain at that moment. On success
	 * the user data is fetched again so the form shows what the server now stores.
	 */
	private HttpManagerFunction mSetUserData = new HttpManagerFunction(){
		@Override
		public int setRequestData(HttpRequestData data) {
			httpStopper.bStop = false;
			((HttpSetUserDataRequestData) data).accessToken = 
				PrefUtils.getAccessToken(getApplicationContext());
			((HttpSetUserDataRequestData) data).regData = getRegistrationData(); 
			((HttpSetUserDataRequestData) data).respFormat = "xml";
			showDialog(getResources().getString(R.string.msg_please_wait), 
					getResources().getString(R.string.msg_updating_user_data),
					dialogCancelListener);
			data.SetStopReference(httpStopper);
			return 0;
		}

		@Override
		public int getResponseData(HttpResponseData data) {
			if(data != null) {
				Logger.log_info("User data update status " + data.status);
				dismissDialog();
				if(data.responseCode == 0) {
					if(data.status == HDefines.STATUS_SUCCESS) {
						// The refetch opens a second progress dialog right after this one.
						// `dismissDialog` above has already reset the field, so `showDialog`
						// builds a new dialog for it.
						getUserData();
					} else {
						String errMsg = ((HttpSetUserDataResponseData)data).errMsg;
						Toast.makeText(getApplicationContext(), errMsg, 
								Toast.LENGTH_SHORT).show();
					}
				} else {
					// Error occurred
					String responseDetail = HCommonUtils.getErrorString(
							getApplicationContext(), data.responseCode);
					Logger.log_error("User data fetch error " + data.responseCode);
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
	 * Subscription status callback, started each time the subscription panel opens. When `status`
	 * is 0 it reveals the status label and fills it with time remaining, an expired notice or an
	 * invalid notice, depending on the end time returned.
	 */
	private HttpManagerFunction mcheckSubsValidity = new HttpManagerFunction(){
		@Override
		public int setRequestData(HttpRequestData data) {
			httpStopper.bStop = false;
			((HttpCheckSubsValidityRequestData) data).accessToken = 
				PrefUtils.getAccessToken(getApplicationContext());
			((HttpCheckSubsValidityRequestData) data).respFormat = "xml";
			showDialog(getResources().getString(R.string.msg_please_wait), 
						getResources().getString(R.string.msg_checking_subs_validity),
						dialogCancelListener);
			data.SetStopReference(httpStopper);
			return 0;
		}

		@Override
		public int getResponseData(HttpResponseData data) {
			if(data != null) {
				Logger.log_info("User subs validity status " + data.status);
				dismissDialog();
				if(data.responseCode == 0) {
					if(data.status == 0) {
						TextView subsView = (TextView)subscriptionsLayout.findViewById(R.id.subscription_status);
						subsView.setVisibility(View.VISIBLE);
						long endTime = (
								(HttpCheckSubsValidityResponseData)data).epochEndTime;
						// `epochEndTime` is in seconds, which is why the millisecond clock is
						// divided by 1000 before subtracting. An end time of zero or below means
						// no valid subscription. Example: an end time 3600 seconds after now gives
						// `timeLeftInSeconds` 3600, which `DateUtils` formats. An end time 10
						// seconds in the past gives -10 and the expired message.
						if(endTime > 0) {
							long timeLeftInSeconds = 
								endTime - (System.currentTimeMillis() / 1000);
							if(timeLeftInSeconds > 0) {
								subsView.setText(
										getResources().getString(
												R.string.msg_subs_status, 
												DateUtils.getSecondsInStringFormat(timeLeftInSeconds)
										));
							} else {
								subsView.setText(getResources().getString(R.string.msg_subs_status_expired));
							}
						} else {
							subsView.setText(getResources().getString(R.string.msg_subs_status_invalid));
						}
					} else {
						String errMsg = ((HttpCheckSubsValidityResponseData)data).errMsg;
						Toast.makeText(getApplicationContext(), errMsg, 
								Toast.LENGTH_SHORT).show();
					}
				} else {
					// Error occurred
					String responseDetail = HCommonUtils.getErrorString(
							getApplicationContext(), data.responseCode);
					Logger.log_error("User data fetch error " + data.responseCode);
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
	 * Card details callback. It sends the card number, type and MMYY expiry from
	 * `getCreditCardInfo`, then shows either a success toast or the server's `errMsg`. Unlike the
	 * personal update, it does not refetch anything afterwards.
	 */
	private HttpManagerFunction mSetCreditCardInfo = new HttpManagerFunction(){
		@Override
		public int setRequestData(HttpRequestData data) {
			httpStopper.bStop = false;
			((HttpSetCreditCardInfoRequestData) data).accessToken
			= PrefUtils.getAccessToken(getApplicationContext());
			((HttpSetCreditCardInfoRequestData) data).regData
				= getCreditCardInfo(); 
			((HttpSetCreditCardInfoRequestData) data).respFormat = "xml";
			showDialog(getResources().getString(R.string.msg_please_wait), 
					getResources().getString(R.string.msg_updating_credit_card_info),
					dialogCancelListener);
			data.SetStopReference(httpStopper);
			return 0;
		}

		@Override
		public int getResponseData(HttpResponseData data) {
			if(data != null) {
				Logger.log_info("User credit info update status " + data.status);
				dismissDialog();
				if(data.responseCode == 0) {
					if(data.status == 0) {
						Toast.makeText(getApplicationContext(), 
								getResources().getString(R.string.msg_updated_successfully), 
								Toast.LENGTH_SHORT).show();
					} else {
						String errMsg = ((HttpSetCreditCardInfoResponseData)data).errMsg;
						Toast.makeText(getApplicationContext(), errMsg, 
								Toast.LENGTH_SHORT).show();
					}
				} else {
					// Error occurred
					String responseDetail = HCommonUtils.getErrorString(
							getApplicationContext(), data.responseCode);
					Logger.log_error("User data fetch error " + data.responseCode);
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
	 * Subscription callback. It reads `cvv` as stored by the CVV prompt and derives the package id
	 * from the checked radio button at send time, so `showCVVDialog` must set `cvv` before
	 * `subscribePackage` runs. The int id becomes text through concatenation, so with no button
	 * checked it is sent as -1.
	 */
	private HttpManagerFunction mSubscribePackage = new HttpManagerFunction(){
		@Override
		public int setRequestData(HttpRequestData data) {
			httpStopper.bStop = false;
			((HttpSubscribePackageRequestData) data).accessToken = 
				PrefUtils.getAccessToken(getApplicationContext());
			((HttpSubscribePackageRequestData) data).cvv = cvv; 
			((HttpSubscribePackageRequestData) data).packageId 
				= "" + getPackageId(subsGroup.getCheckedRadioButtonId());
			((HttpSubscribePackageRequestData) data).respFormat = "xml";
			showDialog(getResources().getString(R.string.msg_please_wait), 
					getResources().getString(R.string.msg_subscribing_package),
					dialogCancelListener);
			data.SetStopReference(httpStopper);
			return 0;
		}

		@Override
		public int getResponseData(HttpResponseData data) {
			if(data != null) {
				Logger.log_info("User data update status " + data.status);
				dismissDialog();
				if(data.responseCode == 0) {
					if(data.status == 0) {
						Toast.makeText(getApplicationContext(), 
								getResources().getString(
									R.string.msg_subscription_success,
									((HttpSubscribePackageResponseData)data).amount), 
									Toast.LENGTH_SHORT).show();
						// On success the status label is refreshed from this response's own end
						// time, using the same rules as the validity check. The label therefore
						// shows the new package without a further request.
						TextView subsView = (TextView)subscriptionsLayout.findViewById(R.id.subscription_status);
						subsView.setVisibility(View.VISIBLE);
						long endTime = (
								(HttpSubscribePackageResponseData)data).epochEndTime;
						if(endTime > 0) {
							long timeLeftInSeconds = 
								endTime - (System.currentTimeMillis() / 1000);
							if(timeLeftInSeconds > 0) {
								subsView.setText(
										getResources().getString(
												R.string.msg_subs_status, 
												DateUtils.getSecondsInStringFormat(timeLeftInSeconds)
										));
							} else {
								subsView.setText(getResources().getString(R.string.msg_subs_status_expired));
							}
						} else {
							subsView.setText(getResources().getString(R.string.msg_subs_status_invalid));
						}
					} else {
						String errMsg = ((HttpSubscribePackageResponseData)data).errMsg;
						Toast.makeText(getApplicationContext(), errMsg, 
								Toast.LENGTH_SHORT).show();
					}
				} else {
					// Error occurred
					String responseDetail = HCommonUtils.getErrorString(
							getApplicationContext(), data.responseCode);
					Logger.log_error("User data fetch error " + data.responseCode);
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
	 * Written only by the CVV prompt's OK button, just before `subscribePackage` is called. It
	 * keeps the last entered code until the next entry.
	 */
	private String cvv = null;

	/**
	 * Logout callback. For any non-null response, whatever its status or code, it clears the
	 * stored username, password and access token and then opens the login screen.
	 */
	private HttpManagerFunction mLogoutUser = new HttpManagerFunction(){

		@Override
		public int setRequestData(HttpRequestData data) {
			httpStopper.bStop = false;
			((HttpLogoutRequestData)data).respFormat = "xml";
			((HttpLogoutRequestData)data).accessToken = 
				PrefUtils.getAccessToken(getApplicationContext());
			showDialog(getResources().getString(R.string.msg_please_wait), 
					getResources().getString(R.string.msg_logging_out),
					dialogCancelListener);
			data.SetStopReference(httpStopper);
			return 0;
		}

		@Override
		public int getResponseData(HttpResponseData data) {
			if(data != null) {
				Logger.log_info("User logout status " + data.status);
				dismissDialog();
				PrefUtils.setUsername(getApplicationContext(), null);
				PrefUtils.setPassword(getApplicationContext(), null);
				PrefUtils.setAccessToken(getApplicationContext(), null);
				Intent intent = new Intent();
				intent.setClass(OptionsActivity.this, LoginActivity.class);
				startActivity(intent);
				// `finish` removes this screen from the stack, so back from the login screen
				// cannot return to an account view whose token has been cleared.
				finish();
			}
			return 0;
		}

		@Override
		public void onCancelled() {
		}

	};
	
	
	
	/**
	 * Binds every view once and registers this activity for all seven buttons. It also fills the
	 * spinners before the first `updateUi`, because the fetch and update paths later read the
	 * country spinner's adapter and selected item.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The no-title feature must be requested before `setContentView`, which is why these
		// window calls come first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,  
		WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.options);
		
		// Created before any request can start, since every `setRequestData` dereferences it.
		httpStopper = new HttpStopObject();
		
		selectViewLayout = (LinearLayout) findViewById(R.id.layout_select_view);
		detailViewLayout = (LinearLayout) findViewById(R.id.layout_details_view);
		personalInfoButton = (Button) findViewById(R.id.button_personal_details);
		videoPrefsButton = (Button) findViewById(R.id.button_video_prefs);
		subscriptionsButton = (Button) findViewById(R.id.button_subscription);
		creditInfoButton = (Button) findViewById(R.id.button_credit_info);
		moreInfoButton = (Button) findViewById(R.id.button_more_details);
		saveButton = (Button) findViewById(R.id.button_update);
		logoutButton = (Button) findViewById(R.id.button_logout);
		//State button listeners
		personalInfoButton.setOnClickListener(this);
		videoPrefsButton.setOnClickListener(this);
		subscriptionsButton.setOnClickListener(this);
		creditInfoButton.setOnClickListener(this);
		moreInfoButton.setOnClickListener(this);
		saveButton.setOnClickListener(this);
		logoutButton.setOnClickListener(this);
		//Make logout button visible
		logoutButton.setVisibility(View.VISIBLE); 
		
		personalInfoLayout = (LinearLayout)findViewById(R.id.personal_details_Layout);
		videoPrefsLayout = (LinearLayout)findViewById(R.id.video_prefs_layout);
		subscriptionsLayout = (LinearLayout)findViewById(R.id.subscription_layout);
		creditInfoLayout = (LinearLayout)findViewById(R.id.credit_info_layout);
		moreInfoLayout = (LinearLayout)findViewById(R.id.more_info_layout);
		
		cardTypeSpinner = (Spinner)findViewById(R.id.spinner_cardtype);
		monthSpinner = (Spinner)findViewById(R.id.spinner_month);
		yearSpinner = (Spinner)findViewById(R.id.spinner_year);
		
		optionsSelectHeader = (TextView) findViewById(R.id.options_select_header);
		CustomFont.setRobotoBold(optionsSelectHeader);
		optionsHeader = (TextView) findViewById(R.id.options_header);
		CustomFont.setRobotoBold(optionsHeader);
		
		subsGroup = (RadioGroup)findViewById(R.id.radioPackage);
		
		// Initialize adapters for spinners
		ArrayAdapter<String> cardTypeAdapter = new ArrayAdapter<String>(this, 
				R.layout.register_spinner, 
				getResources().getStringArray(R.array.credit_card_types));
		// The same row layout serves both the closed spinner and its drop-down list; the month and
		// year adapters below do the same.
		cardTypeAdapter.setDropDownViewResource(R.layout.register_spinner);
		
		ArrayAdapter<String> monthsAdapter = new ArrayAdapter<String>(this,
				R.layout.register_spinner,
				getResources().getStringArray(R.array.months));
		monthsAdapter.setDropDownViewResource(R.layout.register_spinner);
		
		ArrayAdapter<String> yearsAdapter = new ArrayAdapter<String>(this,
				R.layout.register_spinner,
				getResources().getStringArray(R.array.years));
		yearsAdapter.setDropDownViewResource(R.layout.register_spinner);
		
		cardTypeSpinner.setAdapter(cardTypeAdapter);
		monthSpinner.setAdapter(monthsAdapter);
		yearSpinner.setAdapter(yearsAdapter);
		
		// `setRegistrationData` later reads this adapter back from the spinner and casts it, so
		// the country spinner must keep a `CountryListAdapter`.
		countryList = CountryList.getInstance(getApplicationContext());
		CountryListAdapter adapter = 
			new CountryListAdapter(this, getApplicationContext(), 
					R.layout.register_spinner, countryList.countryVector);
		
		
		((Spinner)(personalInfoLayout.findViewById(R.id.spinner_country))).setAdapter(adapter);
		// `currentView` is still the menu here, so this call only shows the button list.
		updateUi();
	}

	/**
	 * Save and logout act without changing panels. Every other button sets `currentView` and
	 * redraws. An id with no matching case leaves `currentView` unchanged but still calls
	 * `updateUi`.
	 */
	@Override
	public void onClick(View view) {
        if(view.getId() == R.id.button_update) {
            handleUpdateButton();
        } else if(view.getId() == R.id.button_logout) {
        	logoutUser();
        } else {
            switch(view.getId()) {
                case R.id.button_personal_details:
                    currentView = LAYOUT_PERSONAL_INFO;
                    break;               
                case R.id.button_video_prefs:
                    currentView = LAYOUT_VIDEO_PREFS;
                    break;              
                case R.id.button_subscription:
                    currentView = LAYOUT_SUBSCRIPTIONS;
                    break;
                case R.id.button_credit_info:
                	currentView = LAYOUT_CREDIT_INFO;
                	break;
                case R.id.button_more_details:
                	currentView = LAYOUT_MORE_INFO;
                	break;   
            }
            updateUi();
        }
	}
	
    /**
     * Back from a panel returns to the menu and consumes the event, without starting a request.
     * Back from the menu, and every other key, falls through to the Activity's default handling.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event){
        boolean retVal = false;
        switch(keyCode){
            case KeyEvent.KEYCODE_BACK:
                if(currentView != LAYOUT_SELECT_VIEW) {
                    currentView = LAYOUT_SELECT_VIEW;
                    updateUi();
                    retVal = true;
                } else {
                    retVal = super.onKeyUp(keyCode, event);
                }
                break;
            default:
                retVal = super.onKeyUp(keyCode, event);
                break;
        }
        return retVal;
    }
    
    /**
     * Save acts on whichever panel is visible. The personal and card panels must pass their
     * validator first, and a failure shows its message as a long toast with nothing sent. The
     * subscription panel goes through the CVV prompt. Video preferences and more info have no save
     * action.
     */
    private void handleUpdateButton() {		
    	switch(currentView) {
    		case LAYOUT_PERSONAL_INFO:
    			PersonalDetailsValidator pdv = new PersonalDetailsValidator();
    			ValidationResult res = pdv.validate(
    					getApplicationContext(), personalInfoLayout);
    			if(res.errCode != ValidationResult.VALIDATION_RESULT_SUCCESS) {
    				Toast.makeText(getApplicationContext(), res.errMessage,
    						Toast.LENGTH_LONG).show();
    			} else {
    				setUserData();
    			}
    			break;
    		case LAYOUT_CREDIT_INFO:
    			CreditCardDetailsValidator ccdv = new CreditCardDetailsValidator();
    			res = ccdv.validate(getApplicationContext(), 
    					creditInfoLayout);
    			// For card validation an `errCode` of 0 counts as passing.
    			if(res.errCode != 0) {
    				Toast.makeText(getApplicationContext(), res.errMessage,
    						Toast.LENGTH_LONG).show();
    			} else {
    				setCreditCardInfo();
    			}
    			break;
    		case LAYOUT_SUBSCRIPTIONS:
    			showCVVDialog();
    			break;			
    		default:
    			
    	}
    }

	/**
	 * Each panel case hides the menu header, retitles the shared header and shows exactly one of
	 * the five panel layouts. It also sets the save button label. The personal and subscription
	 * cases also start a request, so every visit to those panels contacts the server again.
	 */
	private void updateUi() {
		switch(currentView) {
			case LAYOUT_SELECT_VIEW:
                optionsSelectHeader.setVisibility(View.VISIBLE);
				selectViewLayout.setVisibility(View.VISIBLE);
				// `INVISIBLE` keeps the hidden detail area's space in the layout, while the panel
				// layouts inside it use `GONE` and take no space.
				detailViewLayout.setVisibility(View.INVISIBLE);
                break;
            case LAYOUT_PERSONAL_INFO:
            	optionsSelectHeader.setVisibility(View.GONE);
            	optionsHeader.setText(
            			getResources().getString(R.string.label_edit_personal_details));
				selectViewLayout.setVisibility(View.INVISIBLE);
				detailViewLayout.setVisibility(View.VISIBLE);
				personalInfoLayout.setVisibility(View.VISIBLE);
				videoPrefsLayout.setVisibility(View.GONE);
				subscriptionsLayout.setVisibility(View.GONE);
				creditInfoLayout.setVisibility(View.GONE);
				moreInfoLayout.setVisibility(View.GONE);
				saveButton.setText(getResources().getString(R.string.label_save));
				getUserData();
                break;
            case LAYOUT_VIDEO_PREFS:
            	optionsSelectHeader.setVisibility(View.GONE);
            	optionsHeader.setText(
            			getResources().getString(R.string.label_edit_video_prefs));
				selectViewLayout.setVisibility(View.INVISIBLE);
				detailViewLayout.setVisibility(View.VISIBLE);
				personalInfoLayout.setVisibility(View.GONE);
				videoPrefsLayout.setVisibility(View.VISIBLE);
				subscriptionsLayout.setVisibility(View.GONE);
				creditInfoLayout.setVisibility(View.GONE);
				moreInfoLayout.setVisibility(View.GONE);
				saveButton.setText(getResources().getString(R.string.label_save));
                break;
            case LAYOUT_SUBSCRIPTIONS:
            	optionsSelectHeader.setVisibility(View.GONE);
            	optionsHeader.setText(
            			getResources().getString(R.string.label_edit_subscriptions));
				selectViewLayout.setVisibility(View.INVISIBLE);
				detailViewLayout.setVisibility(View.VISIBLE);
				personalInfoLayout.setVisibility(View.GONE);
				videoPrefsLayout.setVisibility(View.GONE);
				subscriptionsLayout.setVisibility(View.VISIBLE);
				creditInfoLayout.setVisibility(View.GONE);
				moreInfoLayout.setVisibility(View.GONE);
				// The save button reads as subscribe here, and `handleUpdateButton` sends it to
				// the CVV prompt instead of a validator.
				saveButton.setText(getResources().getString(R.string.label_subscribe));
				checkSubsValidity();
                break;
            case LAYOUT_CREDIT_INFO:
            	optionsSelectHeader.setVisibility(View.GONE);
            	optionsHeader.setText(
            			getResources().getString(R.string.label_edit_credit_card_details));
				selectViewLayout.setVisibility(View.INVISIBLE);
				detailViewLayout.setVisibility(View.VISIBLE);
				personalInfoLayout.setVisibility(View.GONE);
				videoPrefsLayout.setVisibility(View.GONE);
				subscriptionsLayout.setVisibility(View.GONE);
				creditInfoLayout.setVisibility(View.VISIBLE);
				moreInfoLayout.setVisibility(View.GONE);
				saveButton.setText(getResources().getString(R.string.label_save));
                break;
            case LAYOUT_MORE_INFO:
            	optionsSelectHeader.setVisibility(View.GONE);
            	optionsHeader.setText(
            			getResources().getString(R.string.label_edit_more));
				selectViewLayout.setVisibility(View.INVISIBLE);
				detailViewLayout.setVisibility(View.VISIBLE);
				personalInfoLayout.setVisibility(View.GONE);
				videoPrefsLayout.setVisibility(View.GONE);
				subscriptionsLayout.setVisibility(View.GONE);
				creditInfoLayout.setVisibility(View.GONE);
				moreInfoLayout.setVisibility(View.VISIBLE);
				saveButton.setText(getResources().getString(R.string.label_save));
                break;
		}
	}
	
	/**
	 * Each request helper follows the same pattern. It builds a new `HttpManager` from a request
	 * type, the server address, a callback and the dialog texts, stores it in `httpManager` so it
	 * can be cancelled, and executes it. The callback's `setRequestData` fills in the request
	 * itself.
	 */
	private void getUserData() {
		Logger.log_info("Getting user data...");
		httpManager = new HttpManager(HDefines.HTTP_REQUEST_GET_USER_DATA, 
				"https://www.streaming-service.example",
				mGetUserData,
				getApplicationContext(), 
				getResources().getString(R.string.msg_please_wait),
				"Validating user credentials...");
		httpManager.execute();
	}
	
	private void setUserData() {
		Logger.log_info("Setting user data...");
		httpManager = new HttpManager(HDefines.HTTP_REQUEST_SET_USER_DATA, 
				"https://www.streaming-service.example",
				mSetUserData,
				getApplicationContext(), 
				getResources().getString(R.string.msg_please_wait),
				"Validating user credentials...");
		httpManager.execute();
	}
	
	private void checkSubsValidity() {
		Logger.log_info("Checking subscription validity...");
		// Same pattern as `getUserData`, using the subscription validity callback.
		httpManager = new HttpManager(9, 
				"https://www.streaming-service.example",
				mcheckSubsValidity,
				getApplicationContext(), 
				getResources().getString(R.string.msg_please_wait),
				"Validating user credentials...");
		httpManager.execute();
	}
	
	private void setCreditCardInfo() {
		Logger.log_info("Setting credit data...");
		// Same pattern, using the card details callback, and reached only after
		// `CreditCardDetailsValidator` passes.
		httpManager = new HttpManager(10, 
				"https://www.streaming-service.example",
				mSetCreditCardInfo,
				getApplicationContext(), 
				getResources().getString(R.string.msg_please_wait),
				"Validating user credentials...");
		httpManager.execute();
	}

	private void subscribePackage() {
		Logger.log_info("Subscribing pkg...");
		// Same pattern, using the subscription callback, and reached only from the CVV prompt's OK
		// button.
		httpManager = new HttpManager(11, 
				"https://www.streaming-service.example",
				mSubscribePackage,
				getApplicationContext(), 
				getResources().getString(R.string.msg_please_wait),
				"Validating user credentials...");
		httpManager.execute();
	}
	
	/**
	 * On every resume, an empty EPG country code in preferences is treated as a country mismatch.
	 * The stored username and password are cleared and the login screen is started with the
	 * mismatch popup flag. `FLAG_ACTIVITY_CLEAR_TOP` brings an existing login screen forward by
	 * closing the activities above it.
	 */
	@Override
	protected void onResume() {
    	super.onResume();
    	if("".equals(PrefUtils.getCountryCodeEPG(getApplicationContext()))) {
    		// Country mismatch case
    		PrefUtils.setUsername(getApplicationContext(), null);
			PrefUtils.setPassword(getApplicationContext(), null);
    		Intent loginIntent = new Intent(getApplicationContext(),
    				LoginActivity.class);
    		loginIntent.putExtra("show_popup_country_mismatch", true);
    		loginIntent.addFlags(
    				Intent.FLAG_ACTIVITY_CLEAR_TOP);
    		startActivity(loginIntent);
    	}
	}
	
	/**
	 * Unlike the other helpers, this one passes the logging-out string as its dialog message.
	 */
	private void logoutUser() {
		Logger.log_info("Logging out user...");
		httpManager = new HttpManager(HDefines.HTTP_REQUEST_LOGOUT_USER, 
				"https://www.streaming-service.example",
				mLogoutUser,
				getApplicationContext(), 
				getResources().getString(R.string.msg_please_wait),
				getResources().getString(R.string.msg_logging_out));
		httpManager.execute();
	}
	
	/**
	 * Maps the checked radio button to a package number: daily gives 1, weekly 2, monthly 3. Any
	 * other id, including the -1 that `RadioGroup` reports when nothing is checked, gives -1.
	 */
	private int getPackageId(int checkedRadioButtonId) {
		int packageId = -1;
		switch(checkedRadioButtonId) {
			case R.id.radioDaily:
				packageId = 1;
				break;
			case R.id.radioWeekly:
				packageId = 2;
				break;
			case R.id.radioMonthly:
				packageId = 3;
				break;
		}
		return packageId;
	}
	
	/**
	 * Builds a record holding only the card number, card type and expiry. Every other field keeps
	 * whatever the `RegistrationData` constructor gives it.
	 */
	private RegistrationData getCreditCardInfo() {
		
		RegistrationData regData = new RegistrationData();
		
		regData.cardNumber = ((EditText)(
				creditInfoLayout.findViewById(R.id.edit_cardnumber)))
												.getText().toString();
		regData.cardType = (String)cardTypeSpinner.getSelectedItem();
		// Spinner positions start at zero while months start at one. Months below 10 get a leading
		// zero so the month is always two characters: position 0 gives 01, position 8 gives 09,
		// position 11 gives 12.
		int month = monthSpinner.getSelectedItemPosition() + 1;
		String s;
		if(month < 10) s = "0" + month;
		else s = ""+month;
		String year = (String)yearSpinner.getSelectedItem();
		// Only the last two characters of the selected year are kept, making the expiry MMYY; for
		// example month 03 followed by year digits 31 gives 0331. This requires every year entry
		// to have at least two characters, or `substring` throws.
		String YY = year.substring(year.length() - 2, year.length());
		regData.expiryDate = s + YY;
		
		return regData;		
	}
	/**
	 * Reads the whole personal form plus the card fields into a new record for the update request.
	 * The confirm-password field is not read.
	 */
	private RegistrationData getRegistrationData() {
		RegistrationData regData = new RegistrationData();
		// Splitting with a limit of 2 cuts only at the first space, so everything after it,
		// including further spaces, becomes the last name. For example, "a b c" gives first name
		// "a" and last name "b c". A single word gets the placeholder "$" as its last name.
		String _names[] = ((EditText)(
				personalInfoLayout.findViewById(R.id.edit_fullname)))
				.getText().toString().split(" ", 2);
		regData.firstName = _names[0];
		if(_names.length > 1) {
			regData.lastName = _names[1];
		} else regData.lastName = "$";
		
		regData.userName = ((EditText)(
				personalInfoLayout.findViewById(R.id.edit_username)))
				.getText().toString();
		
		regData.password = ((EditText)(
				personalInfoLayout.findViewById(R.id.edit_passwd)))
												.getText().toString();
		regData.email = ((EditText)(
				personalInfoLayout.findViewById(R.id.edit_email)))
												.getText().toString();
		regData.phone = ((EditText)(
				personalInfoLayout.findViewById(R.id.edit_phone)))
												.getText().toString();
		regData.addressFirst = ((EditText)(
				personalInfoLayout.findViewById(R.id.edit_street)))
												.getText().toString();
		regData.city = ((EditText)(
				personalInfoLayout.findViewById(R.id.edit_city)))
												.getText().toString();
		regData.state = ((EditText)(
				personalInfoLayout.findViewById(R.id.edit_state)))
												.getText().toString();
		regData.zip = ((EditText)(
				personalInfoLayout.findViewById(R.id.edit_zip)))
												.getText().toString();
		CountryList.Country c = 
			((CountryList.Country)(((Spinner)(
					personalInfoLayout.findViewById(R.id.spinner_country)))
					.getSelectedItem()));
		// Expects the country spinner to have a selected `Country`, which depends on the adapter
		// set in `onCreate` being non-empty.
		regData.countryCode = c.countryCode;
		
		// Repeats the card reading from `getCreditCardInfo`, so the personal update also carries
		// the current card fields and their MMYY expiry.
		regData.cardNumber = ((EditText)(
				creditInfoLayout.findViewById(R.id.edit_cardnumber)))
												.getText().toString();
		regData.cardType = (String)cardTypeSpinner.getSelectedItem();
		int month = monthSpinner.getSelectedItemPosition() + 1;
		String s;
		if(month < 10) s = "0" + month;
		else s = ""+month;
		String year = (String)yearSpinner.getSelectedItem();
		String YY = year.substring(year.length() - 2, year.length());
		regData.expiryDate = s + YY;
		
		return regData;
	}
	
	/**
	 * Copies `regData` into the personal form. The username and both password fields come from
	 * stored preferences, not from the server record. They are disabled and greyed, so they cannot
	 * be edited here, and `getRegistrationData` sends them back unchanged.
	 */
	private void setRegistrationData() {
		if(regData != null) {
			// "$" is the no-last-name placeholder written by `getRegistrationData`, so here it is
			// shown as just the first name with no trailing space.
			String fullName = regData.firstName + 
							(regData.lastName.equals("$") ? "" : (" " + regData.lastName));
			((EditText)(personalInfoLayout.findViewById(
					R.id.edit_fullname))).setText(fullName);
			EditText userName = ((EditText)(personalInfoLayout.findViewById(
					R.id.edit_username)));
			userName.setText(PrefUtils.getUsername(getApplicationContext()));
			userName.setEnabled(false);
			userName.setTextColor(getResources().getColor(
					android.R.color.darker_gray));
			EditText passwd = ((EditText)(personalInfoLayout.findViewById(
					R.id.edit_passwd)));
			passwd.setText(PrefUtils.getPassword(getApplicationContext()));
			passwd.setEnabled(false);
			passwd.setTextColor(getResources().getColor(
					android.R.color.darker_gray));
			EditText cnfPasswd = ((EditText)(personalInfoLayout.findViewById(
					R.id.edit_cnfpasswd)));
			cnfPasswd.setText(PrefUtils.getPassword(getApplicationContext()));
			cnfPasswd.setEnabled(false);
			cnfPasswd.setTextColor(getResources().getColor(
					android.R.color.darker_gray));
			((EditText)(personalInfoLayout.findViewById(
					R.id.edit_email))).setText(regData.email);
			((EditText)(personalInfoLayout.findViewById(
					R.id.edit_phone))).setText(regData.phone);
			((EditText)(personalInfoLayout.findViewById(
					R.id.edit_street))).setText(regData.addressFirst);
			((EditText)(personalInfoLayout.findViewById(
					R.id.edit_city))).setText(regData.city);
			((EditText)(personalInfoLayout.findViewById(
					R.id.edit_state))).setText(regData.state);
			((EditText)(personalInfoLayout.findViewById(
					R.id.edit_zip))).setText(regData.zip);
			CountryListAdapter adapter = 
				(CountryListAdapter)((Spinner)personalInfoLayout.findViewById(
										R.id.spinner_country)).getAdapter();
			// Scans the adapter for the server's country code. The first match is selected and
			// ends the method; if nothing matches, the spinner keeps its previous selection.
			for(int i = 0; i < adapter.getCount(); i++) {
				CountryList.Country c = adapter.getItem(i);
				if(c.countryCode.equals(regData.countryCode)) {
					((Spinner)personalInfoLayout.findViewById(
					R.id.spinner_country)).setSelection(i);
					return;
				}
			}
		}
	}
    
    /**
     * Asks for the card security code in a prompt that cannot be dismissed by back or by touching
     * outside. OK stores the text in `cvv` and starts `subscribePackage`. Cancel only closes the
     * prompt, so no request is sent.
     */
    private void showCVVDialog() {
        LayoutInflater li = (LayoutInflater) 
                    getLayoutInflater();
        View promptsView = li.inflate(R.layout.popup_enter_cvv, null);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setView(promptsView);
        final EditText userInput = (EditText) promptsView
                        .findViewById(R.id.editTextDialogCVVInput);
        alertDialogBuilder
            .setCancelable(false)
            .setPositiveButton(getResources().getString(R.string.label_ok),
              new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int id) {
            	cvv = userInput.getText().toString();
            	subscribePackage();
            }
          })
          .setNegativeButton(getResources().getString(R.string.label_cancel),
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog,int id) {
                    dialog.cancel();
                }
              });
         
            AlertDialog alertDialog = alertDialogBuilder.create();
     
            alertDialog.show();
    }
    
    /**
     * Reuses the existing progress dialog if there is one, replacing its title and message, and
     * calls `show` only when it is not already visible. A null listener leaves any earlier cancel
     * listener in place.
     */
    public void showDialog(String title, String msg,
			OnCancelListener dialogCancelListener) {
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(this);
			// Touching outside does not cancel the dialog, but the back key still can, and that
			// reaches `dialogCancelListener`.
			progressDialog.setCanceledOnTouchOutside(false);
		}
		if (dialogCancelListener != null) {
			progressDialog.setOnCancelListener(dialogCancelListener);
		}
		progressDialog.setTitle(title);
		progressDialog.setMessage(msg);
		if (progressDialog.isShowing() == false) {
			progressDialog.show();
		}
	}

	/**
	 * Clearing the field after dismissal is what makes the next `showDialog` create a new dialog
	 * rather than reuse this one.
	 */
	public void dismissDialog() {
		if (progressDialog != null && progressDialog.isShowing())
			progressDialog.dismiss();
		progressDialog = null;
	}

	// Handler for cancelling the http request
	protected OnCancelListener dialogCancelListener = new OnCancelListener() {
		// Every `setRequestData` passes this listener, so cancelling any progress dialog calls
		// `cancel(true)` on whichever `HttpManager` was stored last. The null check covers a
		// cancel before any request has started.
		public void onCancel(DialogInterface dialog) {
			// Cancel the http request if it is not already complete
			if (httpManager != null) {
				httpManager.cancel(true);
			}
		}
	};
}
