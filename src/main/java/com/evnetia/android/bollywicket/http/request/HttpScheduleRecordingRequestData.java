/*
 * Posts a recording schedule for a channel between a start and an end time. The fields the caller
 * sets are sent under the request name schedrec to the API script, and
 * HttpScheduleRecordingResponseData turns the reply string into the returned object. The request
 * shape matches the saverec request except for that name.
 */
package com.evnetia.android.bollywicket.http.request;

import com.evnetia.android.bollywicket.http.HDefines;
import com.evnetia.android.bollywicket.http.HttpRequestData;
import com.evnetia.android.bollywicket.http.HttpResponseData;
import com.evnetia.android.bollywicket.http.HttpUtils;
import com.evnetia.android.bollywicket.http.response.HttpScheduleRecordingResponseData;

import java.io.IOException;
import java.util.HashMap;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class HttpScheduleRecordingRequestData extends HttpRequestData {
	public String 	respFormat 			= null;
	public String 	accessToken 		= null;
	public String 	channelId 			= null;
	/**
	 * A value of -1 is the default and is sent as "-1" when the caller never assigns a time.
	 */
	public long	 	programStartTime 	= -1;
	public long	 	programEndTime 		= -1;
	
	
	public HttpScheduleRecordingRequestData(){
		type 		= HDefines.HTTP_REQUEST_SCHEDULE_RECORDING;
		stopObject 	= null;
		httpUtils 	= new HttpUtils();
	}
	
	
	public HttpResponseData sendHttpRequestData(String downloadUrl)
			throws IOException, ParserConfigurationException, SAXException {
		String responseXmlString = null;
		HttpResponseData responseData = null;
		
		downloadUrl = downloadUrl + "/html/api.php";
		
		HashMap<String, String> multipartPostParams = new HashMap<String, String>();
		multipartPostParams.put("fmt", respFormat);
		multipartPostParams.put("access_token", accessToken);
		multipartPostParams.put("r", "schedrec");
		multipartPostParams.put("cid", channelId);
		// The keys st and et carry the two times as decimal strings built by concatenation with an
		// empty string.
		multipartPostParams.put("st", "" + programStartTime);
		multipartPostParams.put("et", "" + programEndTime);
		
		responseXmlString = (String) httpUtils.sendMultipartPostRequest(downloadUrl, multipartPostParams, stopObject, true);
		responseData = new HttpScheduleRecordingResponseData();
		responseData.status = 0;
		responseData.responseCode = 0;
		
		responseData = responseData.createResponseData(responseXmlString);
		
		return responseData;
	}
}
