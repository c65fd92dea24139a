/*
 * Requests the stream URL for a channel and can abort that request while it runs. Callers set
 * accessToken, respFormat, channelId and lastChannelId, then call sendHttpRequestData with the
 * server root; it posts those fields under the request name getVideoUrl and parses the reply
 * through HttpGetVideoUrlResponseData. cancel acts on the same httpUtils and stopObject that the
 * send uses, so it targets the post in progress.
 */
package com.evnetia.android.bollywicket.http.request;

import com.evnetia.android.bollywicket.http.HDefines;
import com.evnetia.android.bollywicket.http.HttpRequestData;
import com.evnetia.android.bollywicket.http.HttpResponseData;
import com.evnetia.android.bollywicket.http.HttpUtils;
import com.evnetia.android.bollywicket.http.response.HttpGetVideoUrlResponseData;

import java.io.IOException;
import java.util.HashMap;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class HttpGetVideoUrlRequestData extends HttpRequestData {
	public String 	respFormat 		= null;
	public String 	accessToken 	= null;
	public String	channelId		= null;
	public String	lastChannelId	= null;
	
	
	public HttpGetVideoUrlRequestData() {
		type 		= HDefines.HTTP_REQUEST_GET_VIDEO_URL;
		stopObject 	= null;
		httpUtils 	= new HttpUtils();
	}
	
	
	public HttpResponseData sendHttpRequestData(String downloadUrl)
			throws IOException, ParserConfigurationException, SAXException {
		String responseXmlString = null;
		HttpResponseData responseData = null;
		
		downloadUrl = downloadUrl + "/html/api.php";
		
		HashMap<String, String> multipartPostParams = new HashMap<String, String>();
		multipartPostParams.put("fmt", respFormat);
		multipartPostParams.put("access_token", accessToken);
		multipartPostParams.put("r", "getVideoUrl");
		multipartPostParams.put("id", channelId);
		// lastChannelId goes out under last_id next to id; both stay null unless the caller
		// assigns them.
		multipartPostParams.put("last_id", lastChannelId);
		
		responseXmlString = (String) httpUtils.sendMultipartPostRequest(
				downloadUrl, multipartPostParams, stopObject, true);
		responseData = new HttpGetVideoUrlResponseData();
		responseData.status = 0;
		responseData.responseCode = 0;
		
		responseData = responseData.createResponseData(
				responseXmlString);

		return responseData;
	}

	@Override
	public void cancel () {
		// The superclass's cancel runs first, then this class adds the stop flag and the abort of
		// the current multipart post.
		super.cancel();

		if( httpUtils != null ) {
			// The constructor leaves stopObject null, so the flag is set only when a caller has
			// attached one; it is the same object passed to sendMultipartPostRequest.
			if( stopObject != null ) {
				synchronized( stopObject.bStop ) {
					stopObject.bStop = true;
				}
			}

			httpUtils.cancelCurrentMultipartPost();
		}
	}
}
