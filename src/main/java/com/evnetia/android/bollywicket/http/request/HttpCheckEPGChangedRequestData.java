/*
 * Posts only the selector check_epg_changed to api.php and parses the string reply with
 * HttpCheckEPGChangedResponseData. No token, format or other caller data is sent, so the object
 * needs nothing set beyond construction.
 */
package com.evnetia.android.bollywicket.http.request;

import com.evnetia.android.bollywicket.http.HDefines;
import com.evnetia.android.bollywicket.http.HttpRequestData;
import com.evnetia.android.bollywicket.http.HttpResponseData;
import com.evnetia.android.bollywicket.http.HttpUtils;
import com.evnetia.android.bollywicket.http.response.HttpCheckEPGChangedResponseData;

import java.io.IOException;
import java.util.HashMap;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class HttpCheckEPGChangedRequestData extends HttpRequestData {

	public HttpCheckEPGChangedRequestData()  {

		type = HDefines.HTTP_REQUEST_CHECK_EPG_CHANGED;

		this.stopObject = null;
		this.httpUtils = new HttpUtils();
	}

	@Override
	public HttpResponseData sendHttpRequestData(String baseUrl) throws IOException, ParserConfigurationException, SAXException {
		String myUrl = baseUrl + "/html/api.php";

		HashMap<String, String> multiPartParams = new HashMap<String, String>();
		multiPartParams.put("r", "check_epg_changed");

		String resp = (String) this.httpUtils.sendMultipartPostRequest(myUrl, multiPartParams, this.stopObject,true);

		HttpResponseData res = new HttpCheckEPGChangedResponseData();
		// Both status and responseCode are zeroed before parsing, so createResponseData starts
		// from a cleared object.
		res.status = 0;
		res.responseCode = 0;

		return res.createResponseData(resp);
	}
}
