/*
 * Builds the request object for one numeric request type and carries it with its response through
 * HttpManager. The constructor's switch picks a concrete HttpRequestData subclass for the code and
 * stamps the code onto it. HttpManager later fills responseData after sending. When a token
 * refresh succeeds, updateAccessTokenInRequest casts requestData back to the subclass for the same
 * code, so the two switches must stay in step.
 */
package com.evnetia.android.bollywicket.http;

import com.evnetia.android.bollywicket.http.request.HttpAuthenticateAndGetDetailsRequestData;
import com.evnetia.android.bollywicket.http.request.HttpAuthenticateRequestData;
import com.evnetia.android.bollywicket.http.request.HttpCheckSubsValidityRequestData;
import com.evnetia.android.bollywicket.http.request.HttpDeleteSavedRecordingRequestData;
import com.evnetia.android.bollywicket.http.request.HttpDeleteScheduledRecordingRequestData;
import com.evnetia.android.bollywicket.http.request.HttpDownloadHLSKeyFileRequestData;
import com.evnetia.android.bollywicket.http.request.HttpDownloadLogosRequestData;
import com.evnetia.android.bollywicket.http.request.HttpGetChannelListRequestData;
import com.evnetia.android.bollywicket.http.request.HttpGetPurchaseHistoryRequestData;
import com.evnetia.android.bollywicket.http.request.HttpGetSavedRecordingsRequestData;
import com.evnetia.android.bollywicket.http.request.HttpGetScheduledRecordingsRequestData;
import com.evnetia.android.bollywicket.http.request.HttpGetServerTimeRequestData;
import com.evnetia.android.bollywicket.http.request.HttpGetStreamUrlRequestData;
import com.evnetia.android.bollywicket.http.request.HttpGetUserDataRequestData;
import com.evnetia.android.bollywicket.http.request.HttpGetVideoUrlRequestData;
import com.evnetia.android.bollywicket.http.request.HttpLogoutRequestData;
import com.evnetia.android.bollywicket.http.request.HttpRegisterRequestData;
import com.evnetia.android.bollywicket.http.request.HttpSaveRecordingRequestData;
import com.evnetia.android.bollywicket.http.request.HttpScheduleRecordingRequestData;
import com.evnetia.android.bollywicket.http.request.HttpSendStreamStatisticsRequestData;
import com.evnetia.android.bollywicket.http.request.HttpSetCreditCardInfoRequestData;
import com.evnetia.android.bollywicket.http.request.HttpSetUserDataRequestData;
import com.evnetia.android.bollywicket.http.request.HttpStoppedStreamingRequestData;
import com.evnetia.android.bollywicket.http.request.HttpSubscribePackageRequestData;
import com.evnetia.sdk.Logger;

/**
 * This class creates the HttpRequestData
 * based on the input request type 
 * This class does not have function to send http request,
 * because can jus call corresponding requestData->sendHttpRequestData
 *
 */

public class HttpInterface {
	
	/**
	 * Request code given to the constructor, or -1 from the no-arg constructor;
	 * updateAccessTokenInRequest switches on it, not on the request object's own type.
	 */
	public int type;
	/**
	 * Stays null when the code matches no case, so callers that dereference it must first be sure
	 * the code was valid.
	 */
	public HttpRequestData	requestData;
	/**
	 * Never written in this class; HttpManager sets it from sendHttpRequestData or to an
	 * HGenericResponseData on failure.
	 */
	public HttpResponseData responseData;
	
	/**
	 * With type -1 and no request, updateAccessTokenInRequest falls to its default branch and
	 * changes nothing.
	 */
	public HttpInterface() {
		   this.type = -1;
		   this.requestData = null;
		   this.responseData = null;
	}

	/**
	 * Both fields start null so that an unmatched code leaves a defined empty state rather than a
	 * half-built one.
	 */
	public HttpInterface(int reqType) {
		   this.type = reqType;
		   this.requestData = null;
		   this.responseData = null;
			
		   // A few cases use the bare literals 9, 10, 11 and 19 rather than HDefines names;
		   // updateAccessTokenInRequest uses the same literals, so renumbering one switch means
		   // renumbering the other.
		   switch (type) {		   
		   case HDefines.HTTP_REQUEST_AUTHENTICATE_USER:
			   this.requestData = new HttpAuthenticateRequestData();
		     break;
		   case HDefines.HTTP_REQUEST_LOGOUT_USER:
			   this.requestData = new HttpLogoutRequestData();
		     break;
		   case HDefines.HTTP_REQUEST_GET_CHANNEL_LIST:
			   this.requestData = new HttpGetChannelListRequestData();
		     break;			   
		   case HDefines.HTTP_REQUEST_GET_VIDEO_URL:
			   this.requestData = new HttpGetVideoUrlRequestData();
		     break;			   
		   case HDefines.HTTP_REQUEST_DOWNLOAD_LOGOS:
			   this.requestData = new HttpDownloadLogosRequestData();
		     break;			   
		   case HDefines.HTTP_REQUEST_GET_SERVER_TIME:
			   this.requestData = new HttpGetServerTimeRequestData();
		     break;			   
		   case HDefines.HTTP_REQUEST_REGISTER_USER:
			   this.requestData = new HttpRegisterRequestData();
		     break;			   
		   case HDefines.HTTP_REQUEST_GET_USER_DATA:
			   this.requestData = new HttpGetUserDataRequestData();
		     break;			   
		   case HDefines.HTTP_REQUEST_SET_USER_DATA:
			   this.requestData = new HttpSetUserDataRequestData();
		     break;			   		   
		   case 9:
			   this.requestData = new HttpCheckSubsValidityRequestData();
		     break;			   		   
		   case 10:
			   this.requestData = new HttpSetCreditCardInfoRequestData();
		     break;			   		   
		   case 11:
			   this.requestData = new HttpSubscribePackageRequestData();
		     break;			   
		   case HDefines.HTTP_REQUEST_SAVE_RECORDING:
			   this.requestData = new HttpSaveRecordingRequestData();
		     break;
		   case HDefines.HTTP_REQUEST_SCHEDULE_RECORDING:
			   this.requestData = new HttpScheduleRecordingRequestData();
		     break;			   
		   case HDefines.HTTP_REQUEST_DELETE_SAVED_RECORDING:
			   this.requestData = new HttpDeleteSavedRecordingRequestData();
		     break;			   		   
		   case HDefines.HTTP_REQUEST_DELETE_SCHEDULED_RECORDING:
			   this.requestData = new HttpDeleteScheduledRecordingRequestData();
		     break;			   
		   case HDefines.HTTP_REQUEST_GET_SAVED_RECORDINGS:
			   this.requestData = new HttpGetSavedRecordingsRequestData();
		     break;			   
		   case HDefines.HTTP_REQUEST_GET_SCHEDULED_RECORDINGS:
			   this.requestData = new HttpGetScheduledRecordingsRequestData();
		     break;			   
		   case HDefines.HTTP_REQUEST_GET_STREAM_URL:
			   this.requestData = new HttpGetStreamUrlRequestData();
		     break;			   
		   case 19:
			   this.requestData = new HttpGetPurchaseHistoryRequestData();
		     break;		
		   // HttpManager.onPostExecute does not pass responses of this type back to the caller.
		   case HDefines.HTTP_REQUEST_STOPPED_STREAMING:
			   this.requestData = new HttpStoppedStreamingRequestData();
		     break;
		   case HDefines.HTTP_REQUEST_DOWNLOAD_HLS_KEY_FILE:
			   this.requestData = new HttpDownloadHLSKeyFileRequestData();
		     break;
		   // HttpManager.updateAccessToken also builds this request class directly, outside this
		   // switch, to refresh the token.
		   case HDefines.HTTP_REQUEST_AUTHENTICATE_USER_AND_GET_DETAILS:
			   this.requestData = new HttpAuthenticateAndGetDetailsRequestData();
		     break;	
		     
		   case HDefines.HTTP_REQUEST_SEND_STREAM_STATISTICS:
			   this.requestData = new HttpSendStreamStatisticsRequestData();
		     break;
			   
		   // Any code not listed above, for example -1, ends here with requestData still null.
		   default:
		     break;
		   }
		   
		   // Copying the code into the request object lets the request record which kind of call
		   // it is, independent of this wrapper.
		   if (this.requestData != null) {
			   this.requestData.type = this.type;
		   }
		   else {
			   // The object is still built with a null request after this log, so the bad code
			   // surfaces later instead of failing here.
			   Logger.log_error("CRITICAL:: Inavlid request type "+reqType);
		   }
	}
	
	
	/**
	 * Each case casts requestData to the same class the constructor created for that code, which
	 * is what keeps the cast from throwing ClassCastException. The types for user authentication,
	 * logo download, server time, registration and HLS key download have no case here, so a new
	 * token is never written into them.
	 */
	public void updateAccessTokenInRequest(String accessToken) {
		   switch (this.type) {
		   case HDefines.HTTP_REQUEST_LOGOUT_USER:
			   ((HttpLogoutRequestData) this.requestData).accessToken = accessToken ;
		     break;
		   case HDefines.HTTP_REQUEST_GET_CHANNEL_LIST:
			   ((HttpGetChannelListRequestData) this.requestData).accessToken = accessToken ;
		     break;			   
		   case HDefines.HTTP_REQUEST_GET_VIDEO_URL:
			   ((HttpGetVideoUrlRequestData) this.requestData).accessToken = accessToken ;
		     break;			   
		   case HDefines.HTTP_REQUEST_GET_USER_DATA:
			   ((HttpGetUserDataRequestData) this.requestData).accessToken = accessToken ;
		     break;			   
		   case HDefines.HTTP_REQUEST_SET_USER_DATA:
			   ((HttpSetUserDataRequestData) this.requestData).accessToken = accessToken ;
		     break;			   		   
		   case 9:
			   ((HttpCheckSubsValidityRequestData) this.requestData).accessToken = accessToken ;
		     break;			   		   
		   case 10:
			   ((HttpSetCreditCardInfoRequestData) this.requestData).accessToken = accessToken ;
		     break;			   		   
		   case 11:
			   ((HttpSubscribePackageRequestData) this.requestData).accessToken = accessToken ;
		     break;			   
		   case HDefines.HTTP_REQUEST_SAVE_RECORDING:
			   ((HttpSaveRecordingRequestData) this.requestData).accessToken = accessToken ;
		     break;
		   case HDefines.HTTP_REQUEST_SCHEDULE_RECORDING:
			   ((HttpScheduleRecordingRequestData) this.requestData).accessToken = accessToken ;
		     break;			   
		   case HDefines.HTTP_REQUEST_DELETE_SAVED_RECORDING:
			   ((HttpDeleteSavedRecordingRequestData) this.requestData).accessToken = accessToken ;
		     break;			   		   
		   case HDefines.HTTP_REQUEST_DELETE_SCHEDULED_RECORDING:
			   ((HttpDeleteScheduledRecordingRequestData) this.requestData).accessToken = accessToken ;
		     break;			   
		   case HDefines.HTTP_REQUEST_GET_SAVED_RECORDINGS:
			   ((HttpGetSavedRecordingsRequestData) this.requestData).accessToken = accessToken ;
		     break;			   
		   case HDefines.HTTP_REQUEST_GET_SCHEDULED_RECORDINGS:
			   ((HttpGetScheduledRecordingsRequestData) this.requestData).accessToken = accessToken ;
		     break;			   
		   case HDefines.HTTP_REQUEST_GET_STREAM_URL:
			   ((HttpGetStreamUrlRequestData) this.requestData).accessToken = accessToken ;
		     break;			   
		   case 19:
			   ((HttpGetPurchaseHistoryRequestData) this.requestData).accessToken = accessToken ;
		     break;		
		   case HDefines.HTTP_REQUEST_STOPPED_STREAMING:
			   ((HttpStoppedStreamingRequestData) this.requestData).accessToken = accessToken ;
		     break;
		   case HDefines.HTTP_REQUEST_AUTHENTICATE_USER_AND_GET_DETAILS:
			   ((HttpAuthenticateAndGetDetailsRequestData) this.requestData).accessToken = accessToken ;
		     break;	
		     
		   case HDefines.HTTP_REQUEST_SEND_STREAM_STATISTICS:
			   ((HttpSendStreamStatisticsRequestData) this.requestData).accessToken = accessToken ;
		     break;
			   
		   // Types without a case keep whatever accessToken their request already held, and the
		   // call does nothing.
		   default:
		     break;
		   }		
	}
}
