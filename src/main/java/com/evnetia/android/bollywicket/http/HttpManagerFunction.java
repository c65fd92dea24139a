/*
 * Callback contract for HttpManager: setRequestData fills the request before sending, and a
 * negative return aborts it; getResponseData receives the response.
 */
package com.evnetia.android.bollywicket.http;

public interface HttpManagerFunction {
	public int setRequestData(HttpRequestData requestData);	
	public int getResponseData(HttpResponseData responseData);
	public void onCancelled();
}
