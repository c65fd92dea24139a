/*
 * Deletes one scheduled recording by posting the format, access token, the delsched selector and
 * the recording id to api.php, then parsing the reply with
 * HttpDeleteScheduledRecordingResponseData. The caller sets respFormat, accessToken and programId
 * before sendHttpRequestData. The saved-recording delete request has the same shape and differs
 * only in its r value, type constant and response class.
 */
package com.evnetia.android.bollywicket.http.request;

import com.evnetia.android.bollywicket.http.HDefines;
import com.evnetia.android.bollywicket.http.HttpRequestData;
import com.evnetia.android.bollywicket.http.HttpResponseData;
import com.evnetia.android.bollywicket.http.HttpUtils;
import com.evnetia.android.bollywicket.http.response.HttpDeleteScheduledRecordingResponseData;

import java.io.IOException;
import java.util.HashMap;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class HttpDeleteScheduledRecordingRequestData extends HttpRequestData {
	public String respFormat = null;
	public String accessToken = null;
	public String programId = null;

	public HttpDeleteScheduledRecordingRequestData()  {
		accessToken = null;
		programId = null;
		
		type = HDefines.HTTP_REQUEST_DELETE_SCHEDULED_RECORDING;

		this.stopObject = null;
		this.httpUtils = new HttpUtils();
	}

	@Override
	public HttpResponseData sendHttpRequestData(String baseUrl) throws IOException, ParserConfigurationException, SAXException {
		String myUrl = baseUrl + "/html/api.php";

		HashMap<String, String> multiPartParams = new HashMap<String, String>();
		multiPartParams.put("fmt", respFormat);
		multiPartParams.put("access_token", accessToken);
		multiPartParams.put("r", "delsched");
		// programId goes under the key id; a null id is passed to HttpUtils unchanged.
		multiPartParams.put("id", programId);
		
		String resp = (String) this.httpUtils.sendMultipartPostRequest(myUrl, multiPartParams, this.stopObject,true);

		HttpResponseData res = new HttpDeleteScheduledRecordingResponseData();
		// status and responseCode are both zeroed before the reply is parsed.
		res.status = 0;
		res.responseCode  = 0;

		return res.createResponseData(resp);
	}
}
