/*
 * Posts the caller's access token and response format to api.php with r set to checkSubsValidity,
 * then parses the string reply through HttpCheckSubsValidityResponseData. accessToken and
 * respFormat default to null and are passed as they are, so they must be assigned before sending.
 */
package com.evnetia.android.bollywicket.http.request;

import com.evnetia.android.bollywicket.http.HttpRequestData;
import com.evnetia.android.bollywicket.http.HttpResponseData;
import com.evnetia.android.bollywicket.http.HttpUtils;
import com.evnetia.android.bollywicket.http.response.HttpCheckSubsValidityResponseData;

import java.io.IOException;
import java.util.HashMap;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class HttpCheckSubsValidityRequestData extends HttpRequestData {

	public String accessToken = null;
	public String respFormat = null;

	public HttpCheckSubsValidityRequestData()  {
		accessToken = null;
		respFormat = null;
		
		// type is set from a literal rather than an HDefines constant, so changes to the HDefines
		// numbering do not reach this class.
		type = 9;

		this.stopObject = null;
		this.httpUtils = new HttpUtils();
	}

	@Override
	public HttpResponseData sendHttpRequestData(String baseUrl) throws IOException, ParserConfigurationException, SAXException {
		String myUrl = baseUrl + "/html/api.php";

		HashMap<String, String> multiPartParams = new HashMap<String, String>();
		multiPartParams.put("access_token", accessToken);
		multiPartParams.put("r", "checkSubsValidity");
		multiPartParams.put("fmt", respFormat);
		
		String resp = (String) this.httpUtils.sendMultipartPostRequest(myUrl, multiPartParams, this.stopObject,true);

		HttpResponseData res = new HttpCheckSubsValidityResponseData();
		// Only responseCode is preset; status keeps the response object's own starting value.
		res.responseCode = 0;

		return res.createResponseData(resp);
	}
}
