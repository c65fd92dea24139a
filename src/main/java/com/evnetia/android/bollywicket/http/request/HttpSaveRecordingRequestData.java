/*
 * Asks the server to save a recording of a channel between two times. The caller sets accessToken,
 * respFormat, channelId and both times before calling sendHttpRequestData. That method posts them
 * under the request name saverec and returns the object HttpSaveRecordingResponseData builds from
 * the reply.
 */
package com.evnetia.android.bollywicket.http.request;

import com.evnetia.android.bollywicket.http.HDefines;
import com.evnetia.android.bollywicket.http.HttpRequestData;
import com.evnetia.android.bollywicket.http.HttpResponseData;
import com.evnetia.android.bollywicket.http.HttpUtils;
import com.evnetia.android.bollywicket.http.response.HttpSaveRecordingResponseData;

import java.io.IOException;
import java.util.HashMap;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class HttpSaveRecordingRequestData extends HttpRequestData {
	public String 	respFormat 			= null;
	public String 	accessToken 		= null;
	public String 	channelId 			= null;
	/**
	 * Both times default to -1, so an unset value is posted as the text -1.
	 */
	public long	 	programStartTime 	= -1;
	public long	 	programEndTime 		= -1;
	
	
	public HttpSaveRecordingRequestData(){
		type 		= HDefines.HTTP_REQUEST_SAVE_RECORDING;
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
		multipartPostParams.put("r", "saverec");
		multipartPostParams.put("cid", channelId);
		// String concatenation turns the long into decimal text, e.g. 1500 becomes "1500".
		multipartPostParams.put("st", "" + programStartTime);
		multipartPostParams.put("et", "" + programEndTime);
		
		responseXmlString = (String) httpUtils.sendMultipartPostRequest(downloadUrl,
				multipartPostParams, stopObject, true);
		
		responseData = new HttpSaveRecordingResponseData();
		responseData.status = 0;
		responseData.responseCode = 0;
		
		// The object returned by createResponseData replaces the instance whose status and
		// responseCode were just zeroed.
		responseData = responseData
				.createResponseData(responseXmlString);
		
		return responseData;
	}
}
