/*
 * Posts every field of a RegistrationData, card and address details included, to the API script
 * with the request name register. The caller must set regData before sendHttpRequestData, which
 * reads its fields directly; the reply text is handed to HttpRegisterResponseData to build the
 * returned object.
 */
package com.evnetia.android.bollywicket.http.request;

import com.evnetia.android.bollywicket.http.HDefines;
import com.evnetia.android.bollywicket.http.HttpRequestData;
import com.evnetia.android.bollywicket.http.HttpResponseData;
import com.evnetia.android.bollywicket.http.HttpUtils;
import com.evnetia.android.bollywicket.http.data.RegistrationData;
import com.evnetia.android.bollywicket.http.response.HttpRegisterResponseData;
import com.evnetia.sdk.Logger;

import java.io.IOException;
import java.util.HashMap;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class HttpRegisterRequestData extends HttpRequestData {

	/**
	 * Must be non-null when sending: reading regData.userName on null throws NullPointerException
	 * before any request goes out.
	 */
	public RegistrationData regData = null;
	
	
	public HttpRegisterRequestData( ){
		type 		= HDefines.HTTP_REQUEST_REGISTER_USER;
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
		multipartPostParams.put("r", "register");
		multipartPostParams.put("n", regData.userName);
		multipartPostParams.put("p", regData.password);
		multipartPostParams.put("cn", regData.cardNumber);
		multipartPostParams.put("ct", regData.cardType);
		multipartPostParams.put("ex", regData.expiryDate);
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
		// Unlike the other requests in this package, the response format is fixed to xml instead
		// of coming from a field.
		multipartPostParams.put("fmt", "xml");
		
		// The cast expects a String back from sendMultipartPostRequest; the third argument is
		// stopObject, which stays null unless set after construction.
		responseXmlString = (String) httpUtils.sendMultipartPostRequest(
				downloadUrl, multipartPostParams, stopObject, true);
		responseData = new HttpRegisterResponseData();		
		responseData.responseCode = 0;

		responseData = responseData.createResponseData(
				responseXmlString);

		return responseData;
	}
	
}
