/*
 * Posts the stoppedstreaming request for one channel: accessToken, channelId and respFormat go to
 * the API script, and HttpStoppedStreamingResponseData turns the reply into the returned object.
 */
package com.evnetia.android.bollywicket.http.request;

import com.evnetia.android.bollywicket.http.HDefines;
import com.evnetia.android.bollywicket.http.HttpRequestData;
import com.evnetia.android.bollywicket.http.HttpResponseData;
import com.evnetia.android.bollywicket.http.HttpUtils;
import com.evnetia.android.bollywicket.http.response.HttpStoppedStreamingResponseData;

import java.io.IOException;
import java.util.HashMap;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class HttpStoppedStreamingRequestData extends HttpRequestData {
	public String 	respFormat 		= null;
	public String 	accessToken 	= null;
	public String	channelId		= null;
	
	
	public HttpStoppedStreamingRequestData( ){
		type 		= HDefines.HTTP_REQUEST_STOPPED_STREAMING;
		stopObject 	= null;
		httpUtils 	= new HttpUtils();
	}
	
	
	/**
	 * The server root is extended with the API path, the four fields are sent in one multipart
	 * post, and the reply text is parsed; exceptions from either step propagate to the caller.
	 */
	public HttpResponseData sendHttpRequestData(String downloadUrl)
		throws IOException,	ParserConfigurationException, SAXException {
		String responseXmlString = null;
		HttpResponseData responseData = null;
		
		downloadUrl = downloadUrl + "/html/api.php";
		
		HashMap<String, String> multipartPostParams = new HashMap<String, String>();
		multipartPostParams.put("access_token", accessToken);
		multipartPostParams.put("r", "stoppedstreaming");
		multipartPostParams.put("cid", channelId);
		multipartPostParams.put("fmt", respFormat);
		
		responseXmlString = (String) httpUtils.sendMultipartPostRequest(
				downloadUrl, multipartPostParams, stopObject, true);
		responseData = new HttpStoppedStreamingResponseData();
		responseData.responseCode = 0;

		responseData = responseData.createResponseData(
				responseXmlString);

		return responseData;
	}

}
