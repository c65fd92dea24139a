/*
 * Fetches a key file through HttpUtils.downloadHLSKeyFile instead of a form post, handing over
 * baseUrl unchanged along with the caller's Context and fileName. It reports only whether that
 * call succeeded, carried in the completed flag of HttpDownloadHLSKeyFileResponseData.
 */
package com.evnetia.android.bollywicket.http.request;

import android.content.Context;

import com.evnetia.android.bollywicket.http.HDefines;
import com.evnetia.android.bollywicket.http.HttpRequestData;
import com.evnetia.android.bollywicket.http.HttpResponseData;
import com.evnetia.android.bollywicket.http.HttpUtils;
import com.evnetia.android.bollywicket.http.response.HttpDownloadHLSKeyFileResponseData;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class HttpDownloadHLSKeyFileRequestData extends HttpRequestData {

	public String fileName = null;
	public Context context = null;
	
	public HttpDownloadHLSKeyFileRequestData()  {
		fileName = null;;
		context = null;

		type = HDefines.HTTP_REQUEST_DOWNLOAD_HLS_KEY_FILE;

		this.stopObject = null;
		this.httpUtils = new HttpUtils();
	}

	@Override
	public HttpResponseData sendHttpRequestData(String baseUrl) throws IOException, ParserConfigurationException, SAXException {
		// retval, the boolean from downloadHLSKeyFile, is the only outcome kept from the download.
		boolean retval = this.httpUtils.downloadHLSKeyFile(baseUrl, context, fileName, this.stopObject);
		HttpResponseData res = new HttpDownloadHLSKeyFileResponseData();
		res.status = 0;
		res.responseCode = 0;

		((HttpDownloadHLSKeyFileResponseData)res).setCompleted(retval);
		
		// No body is parsed here, so createResponseData receives an empty string; the result
		// travels in the completed flag set just above.
		return res.createResponseData("");
	}
}
