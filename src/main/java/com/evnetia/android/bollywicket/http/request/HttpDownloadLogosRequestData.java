/*
 * Fetches channel logos from epg_api.php by passing the format and request type to
 * HttpUtils.downloadChannelLogos, together with the target filename and Context. The date string
 * returned by that call is wrapped in HttpDownloadLogosResponseData. The caller fills respFormat,
 * requestType, filename, modifiedSince and context before sendHttpRequestData.
 */
package com.evnetia.android.bollywicket.http.request;

import android.content.Context;

import com.evnetia.android.bollywicket.http.HDefines;
import com.evnetia.android.bollywicket.http.HttpRequestData;
import com.evnetia.android.bollywicket.http.HttpResponseData;
import com.evnetia.android.bollywicket.http.HttpUtils;
import com.evnetia.android.bollywicket.http.response.HttpDownloadLogosResponseData;

import java.io.IOException;
import java.util.HashMap;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class HttpDownloadLogosRequestData extends HttpRequestData {

	public String respFormat = null;
	public String requestType = null;
	public String filename = null;
	public String modifiedSince = null;
	public Context context = null;

	public HttpDownloadLogosRequestData()  {
		respFormat = null;
		requestType = null;
		filename = null;
		modifiedSince = null;
		context = null;
		
		type = HDefines.HTTP_REQUEST_DOWNLOAD_LOGOS;

		this.stopObject = null;
		this.httpUtils = new HttpUtils();
	}

	@Override
	public HttpResponseData sendHttpRequestData(String baseUrl) throws IOException, ParserConfigurationException, SAXException {
		String myUrl = baseUrl + "/html/epg_api.php";

		HashMap<String, String> multiPartParams = new HashMap<String, String>();
		multiPartParams.put("fmt", respFormat);
		// requestType is sent under the key req, not r as on api.php.
		multiPartParams.put("req", requestType);
		HashMap<String, String> headerParams = new HashMap<String, String>();
		headerParams.put("If-Modified-Since", modifiedSince);

		// The returned string becomes the response's date through the constructor below.
		String date = this.httpUtils.downloadChannelLogos(myUrl, multiPartParams, null, this.stopObject, filename, context);
		HttpResponseData res = new HttpDownloadLogosResponseData(date);
		res.status = 0;
		res.responseCode = 0;

		// The response content comes from the constructor's date, so createResponseData is given
		// an empty string.
		return res.createResponseData("");
	}
}
