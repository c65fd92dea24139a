/*
 * Posts the user name and password to auth.php with XML format and turns the reply into a response
 * object through HttpAuthenticateResponseData.createResponseData. The caller sets the public
 * fields between construction and sendHttpRequestData.
 */
package com.evnetia.android.bollywicket.http.request;

import com.evnetia.android.bollywicket.http.HDefines;
import com.evnetia.android.bollywicket.http.HttpRequestData;
import com.evnetia.android.bollywicket.http.HttpResponseData;
import com.evnetia.android.bollywicket.http.HttpUtils;
import com.evnetia.android.bollywicket.http.response.HttpAuthenticateResponseData;
import com.evnetia.sdk.Logger;

import java.io.IOException;
import java.util.HashMap;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class HttpAuthenticateRequestData extends HttpRequestData {
	public String userName;
	public String password; 

	public HttpAuthenticateRequestData() {
		userName = null;
		password = null;

		type = HDefines.HTTP_REQUEST_AUTHENTICATE_USER;

		this.stopObject = null;
		this.httpUtils = new HttpUtils();
	}

	public HttpResponseData sendHttpRequestData(String baseUrl) throws IOException, ParserConfigurationException, SAXException {
		Logger.log("Sending Post Data");
		String myUrl = baseUrl + "/html/auth.php";

		HashMap<String, String> multiPartParams = new HashMap<String, String>();
		// Unlike the api.php requests, auth.php gets the credentials under the keys username and
		// password and carries no r selector; null fields are passed to HttpUtils as they are.
		multiPartParams.put("username", this.userName);
		multiPartParams.put("password", this.password);
		multiPartParams.put("fmt", "xml");
		
		String resp = (String) this.httpUtils.sendMultipartPostRequest(myUrl, multiPartParams, this.stopObject,true);

		HttpResponseData res = new HttpAuthenticateResponseData();
		// Only responseCode is preset; status keeps whatever value the response object starts
		// with.
		res.responseCode = 0;

		return res.createResponseData(resp);
	}

	
}
