/*
 * Sends the logout call for an access token: a caller sets accessToken and respFormat, then calls
 * sendHttpRequestData with the server root. That method posts them with the fixed request name
 * logout and returns what HttpLogoutResponseData builds from the reply.
 */
package com.evnetia.android.bollywicket.http.request;

import com.evnetia.android.bollywicket.http.HDefines;
import com.evnetia.android.bollywicket.http.HttpRequestData;
import com.evnetia.android.bollywicket.http.HttpResponseData;
import com.evnetia.android.bollywicket.http.HttpUtils;
import com.evnetia.android.bollywicket.http.response.HttpLogoutResponseData;

import java.io.IOException;
import java.util.HashMap;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class HttpLogoutRequestData extends HttpRequestData {
	public String 	respFormat 		= null;
	public String 	accessToken 	= null;

	
	public HttpLogoutRequestData (){
		type 		= HDefines.HTTP_REQUEST_LOGOUT_USER;
		stopObject 	= null;
		httpUtils 	= new HttpUtils();
	}
	
	
	public HttpResponseData sendHttpRequestData(String downloadUrl)
		throws IOException,	ParserConfigurationException, SAXException {
		String responseXmlString = null;
		HttpResponseData responseData = null;
		
		downloadUrl = downloadUrl + "/html/api.php";
		
		// A HashMap keeps one value per key and no insertion order, so the put sequence sets no
		// order of the posted fields.
		HashMap<String, String> multipartPostParams = new HashMap<String, String>();
		multipartPostParams.put("access_token", accessToken);
		multipartPostParams.put("r", "logout");
		multipartPostParams.put("fmt", respFormat);

		
		responseXmlString = (String) httpUtils.sendMultipartPostRequest(
				downloadUrl, multipartPostParams, stopObject, true);
		responseData = new HttpLogoutResponseData();		
		responseData.responseCode = 0;

		// Nothing here catches, so network and XML parser exceptions from sending or parsing reach
		// the caller.
		responseData = responseData.createResponseData(
				responseXmlString);

		return responseData;
	}

}
