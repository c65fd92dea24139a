/*
 * Posts the subscribePackage request with a package id and a cvv value alongside accessToken and
 * respFormat, and HttpSubscribePackageResponseData builds the returned object from the reply.
 */
package com.evnetia.android.bollywicket.http.request;

import com.evnetia.android.bollywicket.http.HttpRequestData;
import com.evnetia.android.bollywicket.http.HttpResponseData;
import com.evnetia.android.bollywicket.http.HttpUtils;
import com.evnetia.android.bollywicket.http.response.HttpSubscribePackageResponseData;

import java.io.IOException;
import java.util.HashMap;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class HttpSubscribePackageRequestData extends HttpRequestData {
	public String 	respFormat 		= null;
	public String 	accessToken 	= null;
	public String	packageId		= null;
	public String	cvv				= null;

	public HttpSubscribePackageRequestData( ){
		// The type is set from the literal 11 rather than an HDefines constant.
		type 		= 11;
		stopObject 	= null;
		httpUtils 	= new HttpUtils();
	}
	
	
	public HttpResponseData sendHttpRequestData(String downloadUrl)
		throws IOException,	ParserConfigurationException, SAXException {
		String responseJsonString = null;
		HttpResponseData responseData = null;
		
		downloadUrl = downloadUrl + "/html/api.php";
		
		HashMap<String, String> multipartPostParams = new HashMap<String, String>();
		multipartPostParams.put("access_token", accessToken);
		multipartPostParams.put("r", "subscribePackage");
		multipartPostParams.put("cvv", cvv);
		// packageId goes out under pi; both it and cvv stay null until the caller sets them.
		multipartPostParams.put("pi", packageId);
		multipartPostParams.put("fmt", respFormat);
		
		// The reply string goes straight into createResponseData, whose result replaces the
		// freshly created instance.
		responseJsonString = (String) httpUtils.sendMultipartPostRequest(
				downloadUrl, multipartPostParams, stopObject, true);
		responseData = new HttpSubscribePackageResponseData();
		responseData.responseCode = 0;

		responseData = responseData.createResponseData(
				responseJsonString);

		return responseData;
	}

}
