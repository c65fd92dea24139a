/*
 * Posts statistics for one stream under the request name current_stream: the channel, whether it
 * was live, the start and end times and a count. HttpSendStreamStatisticsResponseData parses the
 * reply into the returned object. The caller fills the public fields before calling
 * sendHttpRequestData with the server root.
 */
package com.evnetia.android.bollywicket.http.request;

import com.evnetia.android.bollywicket.http.HDefines;
import com.evnetia.android.bollywicket.http.HttpRequestData;
import com.evnetia.android.bollywicket.http.HttpResponseData;
import com.evnetia.android.bollywicket.http.HttpUtils;
import com.evnetia.android.bollywicket.http.response.HttpSendStreamStatisticsResponseData;
import com.evnetia.sdk.Logger;

import java.io.IOException;
import java.util.HashMap;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class HttpSendStreamStatisticsRequestData extends HttpRequestData {
	public String accessToken 		= null;
	/**
	 * channelId, startTime, endTime and count have no initializer, so when unset they are null, 0,
	 * 0 and 0; the numbers then post as "0".
	 */
	public String channelId;
	public boolean isLive 			= false;
	public long startTime;
	public long endTime;
	public int count;
	
	
	public HttpSendStreamStatisticsRequestData( ){
		type 		= HDefines.HTTP_REQUEST_SEND_STREAM_STATISTICS;
		stopObject 	= null;
		httpUtils 	= new HttpUtils();
	}
	
	
	public HttpResponseData sendHttpRequestData(String downloadUrl)
		throws IOException,	ParserConfigurationException, SAXException {
		String responseXmlString = null;
		HttpResponseData responseData = null;
		Logger.log( "Sending Post Data" );
		
		downloadUrl = downloadUrl + "/html/api.php";
		
		HashMap<String, String> multipartPostParams = new HashMap<String, String>();
		multipartPostParams.put("r", "current_stream");
		multipartPostParams.put("access_token", accessToken);
		multipartPostParams.put("c_id", channelId);
		// The boolean is flattened to "1" for true and "0" for false.
		multipartPostParams.put("isl", isLive ? "1" : "0");
		multipartPostParams.put("st", String.valueOf(startTime));
		multipartPostParams.put("et", String.valueOf(endTime));
		// count goes out under the key ac as decimal text, e.g. 3 becomes "3".
		multipartPostParams.put("ac", String.valueOf(count));
		
		responseXmlString = (String) httpUtils.sendMultipartPostRequest(
				downloadUrl, multipartPostParams, stopObject, true );
		responseData = new HttpSendStreamStatisticsResponseData();		
		responseData.status = 0;
		responseData.responseCode = 0;

		responseData = responseData.createResponseData(
				responseXmlString);

		return responseData;
	}
}
