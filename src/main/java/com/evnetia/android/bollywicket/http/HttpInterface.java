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
	 * Request type code, 0 to 23 in the constructor's switch; -1 means none. HttpManager also
	 * tests codes 1 and 20, so the numbering must stay the same everywhere.
	 */
	public int type;
	public HttpRequestData	requestData;
	public HttpResponseData responseData;
	
	/**
	 * Leaves no request data; type -1 matches no case in updateAccessTokenInRequest.
	 */
	public HttpInterface() {
		   this.type = -1;
		   this.requestData = null;
		   this.responseData = null;
	}

	/**
	 * Builds the request data class for a type code. Callers must pass a code from 0 to 23: any
	 * other value leaves requestData null and only logs an error.
	 */
	public HttpInterface(int reqType) {
		   this.type = reqType;
		   this.requestData = null;
		   this.responseData = null;
			
		   // Adding a request type needs a case here and, if it carries a token, a matching case
		   // in updateAccessTokenInRequest.
		   switch (type) {		   
		   case 0:
			   this.requestData = new HttpAuthenticateRequestData();
		     break;
		   case 1:
			   this.requestData = new HttpLogoutRequestData();
		     break;
		   case 2:
			   this.requestData = new HttpGetChannelListRequestData();
		     break;			   
		   case 3:
			   this.requestData = new HttpGetVideoUrlRequestData();
		     break;			   
		   case 4:
			   this.requestData = new HttpDownloadLogosRequestData();
		     break;			   
		   case 5:
			   this.requestData = new HttpGetServerTimeRequestData();
		     break;			   
		   case 6:
			   this.requestData = new HttpRegisterRequestData();
		     break;			   
		   case 7:
			   this.requestData = new HttpGetUserDataRequestData();
		     break;			   
		   case 8:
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
		   case 12:
			   this.requestData = new HttpSaveRecordingRequestData();
		     break;
		   case 13:
			   this.requestData = new HttpScheduleRecordingRequestData();
		     break;			   
		   case 14:
			   this.requestData = new HttpDeleteSavedRecordingRequestData();
		     break;			   		   
		   case 15:
			   this.requestData = new HttpDeleteScheduledRecordingRequestData();
		     break;			   
		   case 16:
			   this.requestData = new HttpGetSavedRecordingsRequestData();
		     break;			   
		   case 17:
			   this.requestData = new HttpGetScheduledRecordingsRequestData();
		     break;			   
		   case 18:
			   this.requestData = new HttpGetStreamUrlRequestData();
		     break;			   
		   case 19:
			   this.requestData = new HttpGetPurchaseHistoryRequestData();
		     break;		
		   case 20:
			   this.requestData = new HttpStoppedStreamingRequestData();
		     break;
		   case 21:
			   this.requestData = new HttpDownloadHLSKeyFileRequestData();
		     break;
		   case 22:
			   this.requestData = new HttpAuthenticateAndGetDetailsRequestData();
		     break;	
		     
		   case 23:
			   this.requestData = new HttpSendStreamStatisticsRequestData();
		     break;
			   
		   default:
		     break;
		   }
		   
		   // Stores the code on the request as well, so the request data reports its own type.
		   if (this.requestData != null) {
			   this.requestData.type = this.type;
		   }
		   else {
			   Logger.log_error("CRITICAL:: Inavlid request type "+reqType);
		   }
	}
	
	
	/**
	 * Writes a refreshed token into the pending request. Types 0, 4, 5, 6 and 21 have no case here
	 * and keep whatever they hold. Each cast assumes requestData is still the class the
	 * constructor built for this type; any other class throws ClassCastException.
	 */
	public void updateAccessTokenInRequest(String accessToken) {
		   switch (this.type) {
		   case 1:
			   ((HttpLogoutRequestData) this.requestData).accessToken = accessToken ;
		     break;
		   case 2:
			   ((HttpGetChannelListRequestData) this.requestData).accessToken = accessToken ;
		     break;			   
		   case 3:
			   ((HttpGetVideoUrlRequestData) this.requestData).accessToken = accessToken ;
		     break;			   
		   case 7:
			   ((HttpGetUserDataRequestData) this.requestData).accessToken = accessToken ;
		     break;			   
		   case 8:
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
		   case 12:
			   ((HttpSaveRecordingRequestData) this.requestData).accessToken = accessToken ;
		     break;
		   case 13:
			   ((HttpScheduleRecordingRequestData) this.requestData).accessToken = accessToken ;
		     break;			   
		   case 14:
			   ((HttpDeleteSavedRecordingRequestData) this.requestData).accessToken = accessToken ;
		     break;			   		   
		   case 15:
			   ((HttpDeleteScheduledRecordingRequestData) this.requestData).accessToken = accessToken ;
		     break;			   
		   case 16:
			   ((HttpGetSavedRecordingsRequestData) this.requestData).accessToken = accessToken ;
		     break;			   
		   case 17:
			   ((HttpGetScheduledRecordingsRequestData) this.requestData).accessToken = accessToken ;
		     break;			   
		   case 18:
			   ((HttpGetStreamUrlRequestData) this.requestData).accessToken = accessToken ;
		     break;			   
		   case 19:
			   ((HttpGetPurchaseHistoryRequestData) this.requestData).accessToken = accessToken ;
		     break;		
		   case 20:
			   ((HttpStoppedStreamingRequestData) this.requestData).accessToken = accessToken ;
		     break;
		   case 22:
			   ((HttpAuthenticateAndGetDetailsRequestData) this.requestData).accessToken = accessToken ;
		     break;	
		     
		   case 23:
			   ((HttpSendStreamStatisticsRequestData) this.requestData).accessToken = accessToken ;
		     break;
			   
		   default:
		     break;
		   }		
	}
}
