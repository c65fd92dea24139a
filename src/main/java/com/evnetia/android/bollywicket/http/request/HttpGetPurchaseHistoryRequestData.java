/*
 * Posts the caller's access token and response format to api.php with r set to purchaseHistory,
 * then parses the string reply through HttpGetPurchaseHistoryResponseData. accessToken and
 * respFormat default to null and are passed as they are, so they are assigned before sending.
 */
package com.evnetia.android.bollywicket.http.request;

import com.evnetia.android.bollywicket.http.HttpRequestData;
import com.evnetia.android.bollywicket.http.HttpResponseData;
import com.evnetia.android.bollywicket.http.HttpUtils;
import com.evnetia.android.bollywicket.http.response.HttpGetPurchaseHistoryResponseData;

import java.io.IOException;
import java.util.HashMap;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class HttpGetPurchaseHistoryRequestData extends HttpRequestData {

	public String respFormat = null;
	public String accessToken = null;

	public HttpGetPurchaseHistoryRequestData()  {
		respFormat = null;
		accessToken = null;
		
		// type is set from a literal rather than an HDefines constant, so changes to the HDefines
		// numbering do not reach this class.
		type = 19;

		this.stopObject = null;
		this.httpUtils = new HttpUtils();
	}

	@Override
	public HttpResponseData sendHttpRequestData(String baseUrl) throws IOException, ParserConfigurationException, SAXException {
		String myUrl = baseUrl + "/html/api.php";

		HashMap<String, String> multiPartParams = new HashMap<String, String>();
		multiPartParams.put("access_token", accessToken);
		multiPartParams.put("r", "purchaseHistory");
		multiPartParams.put("fmt", respFormat);

		String resp = (String) this.httpUtils.sendMultipartPostRequest(myUrl, multiPartParams, this.stopObject,true);

		HttpResponseData res = new HttpGetPurchaseHistoryResponseData();
		// Only responseCode is preset; status keeps the response object's own starting value.
		res.responseCode = 0;

		return res.createResponseData(resp);
	}
}
