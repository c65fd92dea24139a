/*
 * Runs one HTTP request as an AsyncTask and returns its result to an HttpManagerFunction callback.
 * onPreExecute lets the callback fill the request built by HttpInterface, and doInBackground sends
 * it on a worker thread. If the reply reports an invalid access token, doInBackground
 * re-authenticates with the stored credentials, patches the new token into the request and sends
 * it once more. onPostExecute hands the response to the callback and drops every reference it
 * holds. Every thrown failure becomes an HGenericResponseData with status 1 and a responseCode, so
 * the callback always gets an object, never an exception.
 */
package com.evnetia.android.bollywicket.http;

import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import com.evnetia.android.bollywicket.http.request.HttpAuthenticateAndGetDetailsRequestData;
import com.evnetia.android.bollywicket.http.response.HGenericResponseData;
import com.evnetia.android.bollywicket.http.response.HttpAuthenticateAndGetDetailsResponseData;
import com.evnetia.android.bollywicket.util.PrefUtils;
import com.evnetia.sdk.Logger;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.client.HttpResponseException;
import org.xml.sax.SAXException;

public class HttpManager extends AsyncTask<Void, Void, Void> {

	private HttpInterface httpInterface = null;
	private String hostName = null;
	private HttpManagerFunction httpManagerFunction = null;
	private Context context = null;
	
	
	/**
	 * Cancels this task with thread interruption when a dialog this listener is registered on gets
	 * cancelled.
	 */
	private DialogInterface.OnCancelListener mCancelListener = new DialogInterface.OnCancelListener()
	{
		@Override
		public void onCancel(DialogInterface dialog) {
			HttpManager.this.cancel(true);
		}
	};
	
	
	/**
	 * An unknown type leaves httpInterface.requestData null.
	 */
	public HttpManager(int type, String hostname,HttpManagerFunction manager,Context ctx, String title, String msg) {
		hostName = hostname;
		httpManagerFunction = manager;
		context = ctx;
		httpInterface = new HttpInterface(type);
	}
	
	@Override
	protected void onPreExecute() {
		// A negative result from the callback cancels the task before doInBackground runs, and
		// AsyncTask then skips onPostExecute, so getResponseData is never called.
		if (httpManagerFunction.setRequestData(httpInterface.requestData) < 0) {
			Logger.log("Error: Could not set request data.");
			cancel(true);
		}
	}
	
	@Override
	protected Void doInBackground(Void... arg0) {
		Void retval =  doHttpRequest();
	
		// Status 7: invalid token
		if (httpInterface.responseData != null && httpInterface.responseData.status == HDefines.STATUS_INVALID_ACCESS_TOKEN) {
			Logger.log("Invalid token, Updating access token and retry");
			// retS stays -1 if updateAccessToken throws, which skips the retry; the response is
			// then the error object built in the matching catch, not the original invalid-token
			// reply.
			int retS = -1;
			
			try {
				retS = updateAccessToken();
			} catch (FileNotFoundException e) {
				httpInterface.responseData = new HGenericResponseData();
				httpInterface.responseData.status = 1;
				httpInterface.responseData.responseCode = -1;
				Logger.log_exception(e);				
			}catch (EOFException e) {
				httpInterface.responseData = new HGenericResponseData();
				httpInterface.responseData.status = 1;
				httpInterface.responseData.responseCode = -1;
			} catch (IOException e) {
				httpInterface.responseData = new HGenericResponseData();
				httpInterface.responseData.status = 1;
				
				// Apache's HttpResponseException is an IOException subclass, so it is told apart
				// here and given responseCode -1 instead of a connectivity-based code.
				if (e instanceof HttpResponseException) {
					httpInterface.responseData.responseCode = -1;
				}
				else {
					//Check the cause of the error.
					ConnectivityManager cm = 
  				        (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
					NetworkInfo netInfo = null;
					
					if (cm != null)
					   netInfo = cm.getActiveNetworkInfo();
					
					if (netInfo != null && netInfo.isConnected()) {
  				        httpInterface.responseData.responseCode = HDefines.HTTP_INTERNET_NOT_AVAILABLE;
					}					
					else {
						httpInterface.responseData.responseCode = HDefines.HTTP_NETWORK_CONNECTION_ERROR;
					}
				}
				
				Logger.log_exception(e);
			} catch (ParserConfigurationException e) {
				httpInterface.responseData = new HGenericResponseData();
				httpInterface.responseData.status = 1;
				httpInterface.responseData.responseCode = HDefines.HTTP_RESPONSE_PARSE_ERROR;
				Logger.log_exception(e);
			} catch (SAXException e) {
				httpInterface.responseData = new HGenericResponseData();
				httpInterface.responseData.status = 1;
				httpInterface.responseData.responseCode = HDefines.HTTP_RESPONSE_PARSE_ERROR;
			} catch (Exception e) {
				httpInterface.responseData = new HGenericResponseData();
				httpInterface.responseData.status = 1;
				httpInterface.responseData.responseCode = HDefines.HTTP_UNKNOWN_ERROR;
				Logger.log_exception(e);				
			}
			
			// Only one retry is made; if the second reply also reports an invalid token, it is
			// returned to the caller unchanged.
			if (retS == HDefines.STATUS_SUCCESS) {
				retval =  doHttpRequest();
			}
		}
		return retval;
	}
	
	@Override
	protected void onPostExecute(Void result) {
		// Stopped-streaming (20) responses are not passed to the caller
		if (httpInterface.responseData != null && httpInterface.responseData.type != HDefines.HTTP_REQUEST_STOPPED_STREAMING)		
		{
			httpManagerFunction.getResponseData(httpInterface.responseData);
		}
		// Clearing the fields releases the Context and callback once the task is done, and it
		// makes cancel() a no-op afterwards.
		this.httpInterface = null;
		this.hostName = null;
		this.httpManagerFunction = null;
		this.context = null;
	}

	/**
	 * Always returns null; the outcome is left in httpInterface.responseData for doInBackground
	 * and onPostExecute to read.
	 */
	private Void doHttpRequest() {
		// The request must already carry an HttpStopObject, since its bStop flag is read under a
		// lock. For example, a stop object made with the no-arg constructor starts as true, so the
		// request returns here unsent and responseData keeps its earlier value.
		synchronized(httpInterface.requestData.stopObject.bStop) {
			if (httpInterface.requestData.stopObject.bStop == true) {
				//Called before request send
				return null;
			}
		}	
		
		// Each catch below sets status 1. FileNotFoundException and EOFException must come before
		// IOException because they are its subclasses, and Java rejects an unreachable catch.
		try {
			Logger.log("Send http req..");
			httpInterface.responseData = httpInterface.requestData.sendHttpRequestData(hostName);
		} catch (FileNotFoundException e) {
			httpInterface.responseData = new HGenericResponseData();
			httpInterface.responseData.status = 1;
			httpInterface.responseData.responseCode = -1;
			Logger.log_exception(e);				
		}catch (EOFException e) {
			httpInterface.responseData = new HGenericResponseData();
			httpInterface.responseData.status = 1;
			httpInterface.responseData.responseCode = -1;
		} catch (IOException e) {
			httpInterface.responseData = new HGenericResponseData();
			httpInterface.responseData.status = 1;
			
			if (e instanceof HttpResponseException) {
				httpInterface.responseData.responseCode = -1;
			}
			else {
				//Check the cause of the error.
				ConnectivityManager cm = 
				        (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo netInfo = null;
				
				// If the system returns no ConnectivityManager, netInfo stays null and the code
				// becomes HTTP_NETWORK_CONNECTION_ERROR.
				if (cm != null)
				   netInfo = cm.getActiveNetworkInfo();
				
				if (netInfo != null && netInfo.isConnected()) {
			        httpInterface.responseData.responseCode = HDefines.HTTP_INTERNET_NOT_AVAILABLE;
				}					
				else {
					httpInterface.responseData.responseCode = HDefines.HTTP_NETWORK_CONNECTION_ERROR;
				}
				
			}
			
			Logger.log_exception(e);
		} catch (ParserConfigurationException e) {
			httpInterface.responseData = new HGenericResponseData();
			httpInterface.responseData.status = 1;
			httpInterface.responseData.responseCode = HDefines.HTTP_RESPONSE_PARSE_ERROR;
			Logger.log_exception(e);
		} catch (SAXException e) {
			httpInterface.responseData = new HGenericResponseData();
			httpInterface.responseData.status = 1;
			httpInterface.responseData.responseCode = HDefines.HTTP_RESPONSE_PARSE_ERROR;
		} catch (Exception e) {
			httpInterface.responseData = new HGenericResponseData();
			httpInterface.responseData.status = 1;
			httpInterface.responseData.responseCode = HDefines.HTTP_UNKNOWN_ERROR;
			Logger.log_exception(e);				
		}
		
		return null;
	}
	
	/**
	 * Sends an authenticate-and-get-details request directly, without HttpInterface, using the
	 * username, password and token saved in PrefUtils. A null username or password throws at once,
	 * but empty strings are not checked. Network and parse errors propagate to the catches in
	 * doInBackground. Returns the server status, and the caller retries only when it equals
	 * STATUS_SUCCESS.
	 */
	private int updateAccessToken() throws Exception {
		int status=-1;
		
		//Update access token & retry
		HttpAuthenticateAndGetDetailsRequestData trequestData = new HttpAuthenticateAndGetDetailsRequestData();
		
		trequestData.userName =  PrefUtils.getUsername(context);
		trequestData.password =  PrefUtils.getPassword(context);
		trequestData.accessToken = PrefUtils.getAccessToken(context);  
		
		if (trequestData.userName == null || trequestData.password == null) {
			//Something is wrong
			Logger.log_error("Error while retrying empty username or password..FIXMEE");
			throw (new Exception("Error while retrying empty username or password"));
		}
		
		
		HttpAuthenticateAndGetDetailsResponseData response = (HttpAuthenticateAndGetDetailsResponseData) trequestData.sendHttpRequestData("https://www.streaming.example");
		status = response.status;
		if (status == HDefines.STATUS_SUCCESS) {
			//Update access token info
			PrefUtils.setAccessToken(context,response.accessToken);
			// Patching the live request here, before doInBackground's second doHttpRequest, is
			// what makes the retry carry the new token; the PrefUtils write keeps it for later
			// requests.
			this.httpInterface.updateAccessTokenInRequest(response.accessToken);
		}
		else {
			Logger.log_error("Critial error while uploading access token "+status);
		}	
		
		return status;
	}
	
	/**
	 * Only acts while a request exists, so after onPostExecute has nulled httpInterface this does
	 * nothing.
	 */
	public void cancel() {
		if (this.httpInterface != null && this.httpInterface.requestData != null) {
			super.cancel(true);
		}
	}
}
