/*
 * Reports the outcome of downloading an HLS key file instead of parsing a reply. The caller
 * records success through setCompleted. createResponseData then ignores its argument and sets
 * status to 0 when the flag is true, or 2 otherwise.
 */
package com.evnetia.android.bollywicket.http.response;

import com.evnetia.android.bollywicket.http.HDefines;
import com.evnetia.android.bollywicket.http.HttpResponseData;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class HttpDownloadHLSKeyFileResponseData extends HttpResponseData 
{
	/**
	 * Starts true, so status becomes 0 if setCompleted is never called.
	 */
	public boolean bSuccess = true;
	
	public HttpDownloadHLSKeyFileResponseData()
	{
		type = HDefines.HTTP_REQUEST_DOWNLOAD_HLS_KEY_FILE;
	}
	
	public void setCompleted(boolean completed)
	{
		bSuccess = completed;
	}
	
	@Override
	public HttpResponseData createResponseData(String resp) throws ParserConfigurationException, SAXException, IOException
	{
		if(bSuccess)
			status = 0;
		else
			status = 2;
		return this;
	}
}
