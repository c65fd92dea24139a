/*
 * Asks utc.php for the server time by posting only the response format, then parses the string
 * reply with HttpGetServerTimeResponseData. respFormat is the one input the caller sets before
 * sending.
 */
package com.evnetia.android.bollywicket.http.request;

import com.evnetia.android.bollywicket.http.HDefines;
import com.evnetia.android.bollywicket.http.HttpRequestData;
import com.evnetia.android.bollywicket.http.HttpResponseData;
import com.evnetia.android.bollywicket.http.HttpUtils;
import com.evnetia.android.bollywicket.http.response.HttpGetServerTimeResponseData;

import java.io.IOException;
import java.util.HashMap;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class HttpGetServerTimeRequestData extends HttpRequestData {
	public String respFormat = null;

	public HttpGetServerTimeRequestData() {
		respFormat = null;
		
		type = HDefines.HTTP_REQUEST_GET_SERVER_TIME;

		this.stopObject = null;
		this.httpUtils = new HttpUtils();
	}

	public HttpResponseData sendHttpRequestData(String baseUrl) throws IOException, ParserConfigurationException, SAXException {
		String myUrl = baseUrl + "/html/utc.php";

		HashMap<String, String> multiPartParams = new HashMap<String, String>();
		// No r selector or token is sent; utc.php receives fmt alone, null if respFormat was left
		// unset.
		multiPartParams.put("fmt", respFormat);

		String resp = (String) this.httpUtils.sendMultipartPostRequest(myUrl, multiPartParams, this.stopObject,true);

		HttpResponseData res = new HttpGetServerTimeResponseData();
		// Only responseCode is preset before parsing.
		res.responseCode = 0;

		return res.createResponseData(resp);
	}

}
