/*
 * Reports the outcome of a logo download instead of parsing a reply. The constructor stores the
 * request type and the given date string, and setCompleted sets the flag. createResponseData
 * ignores resp and sets status to 0 when the flag is true, or 2 when it is false.
 */
package com.evnetia.android.bollywicket.http.response;

import com.evnetia.android.bollywicket.http.HDefines;
import com.evnetia.android.bollywicket.http.HttpResponseData;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class HttpDownloadLogosResponseData extends HttpResponseData 
{
	/**
	 * Defaults to true, so without a call to setCompleted the status is 0.
	 */
	public boolean bCompleted = true;
	public String downloadDate = null;
	public HttpDownloadLogosResponseData(String date)
	{
		type = HDefines.HTTP_REQUEST_DOWNLOAD_LOGOS;
		downloadDate = date;
	}
	
	public void setCompleted(boolean completed)
	{
		bCompleted = completed;
	}
	
	@Override
	public HttpResponseData createResponseData(String resp) throws ParserConfigurationException, SAXException, IOException
	{
		if(bCompleted)
			status = 0;
		else
			status = 2;
		return this;
		
	}
}
