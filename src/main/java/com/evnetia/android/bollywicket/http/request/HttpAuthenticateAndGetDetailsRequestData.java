/*
 * Sends a user name, password and optional access token as one multipart POST to api.php, with r
 * set to getDetailsBulk and XML format, then hands the raw reply to
 * HttpAuthenticateAndGetDetailsResponseData for parsing. The caller fills the public fields after
 * construction and before calling sendHttpRequestData; the stopObject passed to HttpUtils stays
 * null unless it is set from outside.
 */
package com.evnetia.android.bollywicket.http.request;

import com.evnetia.android.bollywicket.http.HDefines;
import com.evnetia.android.bollywicket.http.HttpRequestData;
import com.evnetia.android.bollywicket.http.HttpResponseData;
import com.evnetia.android.bollywicket.http.HttpUtils;
import com.evnetia.android.bollywicket.http.response.HttpAuthenticateAndGetDetailsResponseData;
import com.evnetia.sdk.Logger;

import java.io.IOException;
import java.util.HashMap;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class HttpAuthenticateAndGetDetailsRequestData extends HttpRequestData {
	public String userName;
	public String password; 
	public String accessToken;

	public HttpAuthenticateAndGetDetailsRequestData() {
		userName = null;
		password = null;
		accessToken = null;

		type = HDefines.HTTP_REQUEST_AUTHENTICATE_USER_AND_GET_DETAILS;

		this.stopObject = null;
		this.httpUtils = new HttpUtils();
	}

	public HttpResponseData sendHttpRequestData(String baseUrl) throws IOException, ParserConfigurationException, SAXException {
		Logger.log("Sending Post Data");
		String myUrl = baseUrl + "/html/api.php";

		HashMap<String, String> multiPartParams = new HashMap<String, String>();
		multiPartParams.put("r", "getDetailsBulk");
		multiPartParams.put("n", this.userName);
		multiPartParams.put("p", this.password);
		// A null token is replaced with an empty string, so the access_token value handed to
		// HttpUtils is never null; the user name and password get no such substitution.
		multiPartParams.put("access_token", accessToken != null ? accessToken : "");
		multiPartParams.put("fmt", "xml");
		
		// The result is cast to String, so any other result type throws ClassCastException here.
		String resp = (String) this.httpUtils.sendMultipartPostRequest(myUrl, multiPartParams, this.stopObject,true);

		HttpResponseData res = new HttpAuthenticateAndGetDetailsResponseData();
		// responseCode is preset to 0 and createResponseData then builds the returned object from
		// resp.
		res.responseCode = 0;

		return res.createResponseData(resp);
	}

	
}
