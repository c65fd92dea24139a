/*
 * Lists saved recordings by posting the access token and response format to api.php with r set to
 * savedlist, then parsing the string reply through HttpGetSavedRecordingsResponseData. The caller
 * assigns accessToken and respFormat before sendHttpRequestData; both default to null and are
 * passed to HttpUtils unchanged.
 */
package com.evnetia.android.bollywicket.http.request;

import com.evnetia.android.bollywicket.http.HDefines;
import com.evnetia.android.bollywicket.http.HttpRequestData;
import com.evnetia.android.bollywicket.http.HttpResponseData;
import com.evnetia.android.bollywicket.http.HttpUtils;
import com.evnetia.android.bollywicket.http.response.HttpGetSavedRecordingsResponseData;
import com.evnetia.sdk.Logger;

import java.io.IOException;
import java.util.HashMap;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class HttpGetSavedRecordingsRequestData extends HttpRequestData {

	public String accessToken = null;
	public String respFormat = null;

	public HttpGetSavedRecordingsRequestData()  {
		accessToken = null;
		respFormat = null;
		
		type = HDefines.HTTP_REQUEST_GET_SAVED_RECORDINGS;

		this.stopObject = null;
		this.httpUtils = new HttpUtils();
	}

	@Override
	public HttpResponseData sendHttpRequestData(String baseUrl) throws IOException, ParserConfigurationException, SAXException {
		Logger.log("Sending Post Data");
		String myUrl = baseUrl + "/html/api.php";

		HashMap<String, String> multiPartParams = new HashMap<String, String>();
		multiPartParams.put("access_token", accessToken);
		multiPartParams.put("r", "savedlist");
		multiPartParams.put("fmt", respFormat);

		// The result is cast to String, so any other result type throws ClassCastException here.
		String resp = (String) this.httpUtils.sendMultipartPostRequest(myUrl, multiPartParams, this.stopObject,true);

		HttpResponseData res = new HttpGetSavedRecordingsResponseData();
		// Only responseCode is preset; status keeps the response object's own starting value.
		res.responseCode = 0;

		return res.createResponseData(resp);
	}
}
