/*
 * Posts the password, name, address, email and phone from a RegistrationData, together with
 * accessToken, under the request name setUserAddress. HttpSetUserDataResponseData builds the
 * returned object from the reply. Callers set regData, accessToken and respFormat before calling
 * sendHttpRequestData.
 */
package com.evnetia.android.bollywicket.http.request;

import com.evnetia.android.bollywicket.http.HDefines;
import com.evnetia.android.bollywicket.http.HttpRequestData;
import com.evnetia.android.bollywicket.http.HttpResponseData;
import com.evnetia.android.bollywicket.http.HttpUtils;
import com.evnetia.android.bollywicket.http.data.RegistrationData;
import com.evnetia.android.bollywicket.http.response.HttpSetUserDataResponseData;
import com.evnetia.sdk.Logger;

import java.io.IOException;
import java.util.HashMap;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class HttpSetUserDataRequestData extends HttpRequestData {
	/**
	 * Must be set before sending; a null here makes the first field read throw
	 * NullPointerException.
	 */
	public RegistrationData regData = null;
	public String 	accessToken 	= null;
	public String	respFormat		= null;
		
	public HttpSetUserDataRequestData( ){
		type 		= HDefines.HTTP_REQUEST_SET_USER_DATA;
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
		multipartPostParams.put("r", "setUserAddress");
		multipartPostParams.put("access_token", accessToken);
		// The same short keys as the register request are reused, but the user name and card
		// fields are not sent here.
		multipartPostParams.put("p", regData.password);
		multipartPostParams.put("fn", regData.firstName);
		multipartPostParams.put("ln", regData.lastName);
		multipartPostParams.put("a1", regData.addressFirst);
		multipartPostParams.put("a2", regData.addressSecond);
		multipartPostParams.put("cc", regData.countryCode);
		multipartPostParams.put("c", regData.city);
		multipartPostParams.put("s", regData.state);
		multipartPostParams.put("z", regData.zip);
		multipartPostParams.put("e", regData.email);
		multipartPostParams.put("ph", regData.phone);
		// Unlike registration, the format key takes respFormat, which stays null if never set.
		multipartPostParams.put("fmt", respFormat);
		
		responseXmlString = (String) httpUtils.sendMultipartPostRequest(
				downloadUrl, multipartPostParams, stopObject, true );
		responseData = new HttpSetUserDataResponseData();		
		responseData.responseCode = 0;

		responseData = responseData.createResponseData(
				responseXmlString);

		return responseData;
	}
}
