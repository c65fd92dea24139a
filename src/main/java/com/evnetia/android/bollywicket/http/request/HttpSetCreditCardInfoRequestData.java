/*
 * Posts the card number, type and expiry date from a RegistrationData, together with accessToken,
 * under the request name setCCInfo. HttpSetCreditCardInfoResponseData turns the reply into the
 * returned object. regData must be set before sendHttpRequestData runs.
 */
package com.evnetia.android.bollywicket.http.request;

import com.evnetia.android.bollywicket.http.HttpRequestData;
import com.evnetia.android.bollywicket.http.HttpResponseData;
import com.evnetia.android.bollywicket.http.HttpUtils;
import com.evnetia.android.bollywicket.http.data.RegistrationData;
import com.evnetia.android.bollywicket.http.response.HttpSetCreditCardInfoResponseData;
import com.evnetia.sdk.Logger;

import java.io.IOException;
import java.util.HashMap;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class HttpSetCreditCardInfoRequestData extends HttpRequestData {
	public RegistrationData regData = null;
	public String 	accessToken 	= null;
	public String	respFormat		= null;
		
	public HttpSetCreditCardInfoRequestData( ){
		// The type is set from the literal 10 rather than an HDefines constant.
		type 		= 10;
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
		multipartPostParams.put("r", "setCCInfo");
		multipartPostParams.put("access_token", accessToken);
		// Only the three card fields of regData are read, so its other fields may stay unset;
		// regData itself must not be null.
		multipartPostParams.put("cn", regData.cardNumber);
		multipartPostParams.put("ct", regData.cardType);
		multipartPostParams.put("ex", regData.expiryDate);
		multipartPostParams.put("fmt", respFormat);
		
		responseXmlString = (String) httpUtils.sendMultipartPostRequest(
				downloadUrl, multipartPostParams, stopObject, true );
		responseData = new HttpSetCreditCardInfoResponseData();		
		responseData.responseCode = 0;

		responseData = responseData.createResponseData(
				responseXmlString);

		return responseData;
	}
}
