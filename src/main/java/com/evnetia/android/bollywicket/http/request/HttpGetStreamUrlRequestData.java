/*
 * Requests a stream address for a channel by posting the format, token, channel id, previous
 * channel id and a start and end time to api.php with r set to getstreamurl24. The string reply is
 * parsed by HttpGetStreamUrlResponseData. The caller sets the public fields before
 * sendHttpRequestData; the times default to -1.
 */
package com.evnetia.android.bollywicket.http.request;

import com.evnetia.android.bollywicket.http.HDefines;
import com.evnetia.android.bollywicket.http.HttpRequestData;
import com.evnetia.android.bollywicket.http.HttpResponseData;
import com.evnetia.android.bollywicket.http.HttpUtils;
import com.evnetia.android.bollywicket.http.response.HttpGetStreamUrlResponseData;
import com.evnetia.sdk.Logger;

import java.io.IOException;
import java.util.HashMap;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class HttpGetStreamUrlRequestData extends HttpRequestData {

	public String respFormat = null;
	public String accessToken = null;
	public String channelId = null;
	public String lastChannelId = null;
	/**
	 * Both times are always sent, so when the caller leaves them unset the server receives the
	 * text -1.
	 */
	public long   programStartTime = -1;
	public long   programEndTime = -1;

	public HttpGetStreamUrlRequestData()  {
		respFormat = null;
		accessToken = null;
		channelId = null;
		lastChannelId = null;
		programStartTime = -1;
		programEndTime = -1;
		
		type = HDefines.HTTP_REQUEST_GET_STREAM_URL;

		this.stopObject = null;
		this.httpUtils = new HttpUtils();
	}

	@Override
	public HttpResponseData sendHttpRequestData(String baseUrl) throws IOException, ParserConfigurationException, SAXException {
		String myUrl = baseUrl + "/html/api.php";
		Logger.log("URL " + myUrl);

		HashMap<String, String> multiPartParams = new HashMap<String, String>();
		multiPartParams.put("fmt", respFormat);
		multiPartParams.put("access_token", accessToken);
		multiPartParams.put("r", "getstreamurl24");
		multiPartParams.put("cid", channelId);
		// lastChannelId goes under the key last_id; a null value is passed to HttpUtils unchanged.
		multiPartParams.put("last_id", lastChannelId);
		// Concatenating with an empty string turns the long into decimal text: 1500 becomes "1500"
		// and an unset time becomes "-1".
		multiPartParams.put("st", programStartTime + "");
		multiPartParams.put("et", programEndTime + "");
		
		String resp = (String) this.httpUtils.sendMultipartPostRequest(myUrl, multiPartParams, this.stopObject,true);

		HttpResponseData res = new HttpGetStreamUrlResponseData();
		// status and responseCode are both zeroed before the reply is parsed.
		res.status = 0;
		res.responseCode = 0;

		return res.createResponseData(resp);
	}

}
