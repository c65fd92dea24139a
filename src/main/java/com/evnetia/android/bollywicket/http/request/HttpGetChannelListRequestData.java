/*
 * Fetches the channel list with a GET through HttpUtils.sendGetRequest and turns the reply, read
 * either as a String or as an InputStream, into an HttpGetChannelListResponseData. A null reply is
 * not thrown as an error: it yields a response with status 2 and null data, while a real body
 * gives status 0.
 */
package com.evnetia.android.bollywicket.http.request;

import com.evnetia.android.bollywicket.http.HDefines;
import com.evnetia.android.bollywicket.http.HttpRequestData;
import com.evnetia.android.bollywicket.http.HttpResponseData;
import com.evnetia.android.bollywicket.http.HttpUtils;
import com.evnetia.android.bollywicket.http.response.HttpGetChannelListResponseData;
import com.evnetia.sdk.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class HttpGetChannelListRequestData extends HttpRequestData {

	public String respFormat = null;
	public String accessToken = null;
	public String requestType = null;
	public String modifiedSince = null;
	
	public HttpGetChannelListRequestData()  {
		respFormat = null;
		accessToken = null;
		requestType = null;
		modifiedSince = null;
		
		type = HDefines.HTTP_REQUEST_GET_CHANNEL_LIST;

		this.stopObject = null;
		this.httpUtils = new HttpUtils();
	}

	@Override
	public HttpResponseData sendHttpRequestData(String baseUrl) throws IOException, ParserConfigurationException, SAXException {
		Logger.log("endPoint" + baseUrl);
		
		// With this left false, only the String branch below runs; setting it true passes false to
		// sendGetRequest and switches to reading a stream.
		boolean returnInputStream = false;
				
		// baseUrl is used as the full address, with no path appended and an empty second argument.
		// The flag passed is the inverse of returnInputStream, so that variable must match how
		// rawResponse is read below.
		Object rawResponse = this.httpUtils.sendGetRequest(baseUrl, "", null, !returnInputStream);
		String resp = null;
		if(rawResponse != null) {
			if(!returnInputStream) {
				resp = (String) rawResponse;
			} else {
				InputStream webStream = (InputStream)rawResponse;
				// Lines are joined with no separator, so line breaks from the server are dropped:
				// "a\nb" becomes "ab".
				if(webStream != null) {
					BufferedReader reader = new BufferedReader(new InputStreamReader(webStream));
					StringBuilder totalData = new StringBuilder();
					String line = null;
					while ((line = reader.readLine()) != null) {
						totalData.append(line);
					}
					resp = totalData.toString();
				}
			}
		}
		
		HttpResponseData res = null;
		// resp is null only when sendGetRequest returned null (or the stream branch saw a null
		// stream); status 2 marks that case for callers, status 0 a received body.
		if(resp != null) {
			res = new HttpGetChannelListResponseData(resp);
			res.status = 0;
			res.responseCode = 0;
		} else {
			res = new HttpGetChannelListResponseData(null);
			res.status = 2;
			res.responseCode = 0;
		}
		// createResponseData receives the same string as the constructor, including null.
		return res.createResponseData(resp);
	}
}
