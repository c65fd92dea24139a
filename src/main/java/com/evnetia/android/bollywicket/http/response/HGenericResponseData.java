/*
 * Defines a response type that does no parsing: the constructor sets type to -1, and
 * createResponseData ignores its input and returns null rather than this object.
 */
package com.evnetia.android.bollywicket.http.response;

import com.evnetia.android.bollywicket.http.HttpResponseData;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class HGenericResponseData extends HttpResponseData 
{
	public HGenericResponseData() 
	{
		type = -1;
	}

	@Override
	public HttpResponseData createResponseData(String resp) throws ParserConfigurationException, SAXException, IOException
	{
		return null;
	}
}
