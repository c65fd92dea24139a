/*
 * Fetches the current user's data: the caller fills respFormat and accessToken, then calls
 * sendHttpRequestData with the server root. That method posts three form fields to the API script
 * under the request name getUserAddress and turns the returned text into a response object through
 * HttpGetUserDataResponseData.
 */
package com.evnetia.android.bollywicket.http.request;

import com.evnetia.android.bollywicket.http.HDefines;
import com.evnetia.android.bollywicket.http.HttpRequestData;
import com.evnetia.android.bollywicket.http.HttpResponseData;
import com.evnetia.android.bollywicket.http.HttpUtils;
import com.evnetia.android.bollywicket.http.response.HttpGetUserDataResponseData;

import java.io.IOException;
import java.util.HashMap;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class HttpGetUserDataRequestData extends HttpRequestData {
	public String 	respFormat 		= null;
	public String 	accessToken 	= null;

	
	public HttpGetUserDataRequestData( ){
		type 		= HDefines.HTTP_REQUEST_GET_USER_DATA;
		stopObject 	= null;
		httpUtils 	= new HttpUtils();
	}
	
	
	public HttpResponseData sendHttpRequestData(String downloadUrl)
		throws IOException,	ParserConfigurationException, SAXException {
		String responseXmlString = null;
		HttpResponseData responseData = null;
		
		// The API path is appended directly, so the argument must be the server root without the
		// script path.
		downloadUrl = downloadUrl + "/html/api.php";
		
		HashMap<String, String> multipartPostParams = new HashMap<String, String>();
		multipartPostParams.put("access_token", accessToken);
		multipartPostParams.put("r", "getUserAddress");
		multipartPostParams.put("fmt", respFormat);

		
		responseXmlString = (String) httpUtils.sendMultipartPostRequest(downloadUrl, multipartPostParams, stopObject, true );
		responseData = new HttpGetUserDataResponseData();
		responseData.responseCode = 0;

		// createResponseData is called on the new instance and its return value replaces it, so
		// the caller gets whatever that method builds.
		responseData = responseData.createResponseData(responseXmlString);

		return responseData;
	}

}
