package com.evnetia.android.bollywicket.http;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public abstract class HttpRequestData {
	
	/**
	 * type of request
	 */
	public int 		type;
	/**
	 * HttpInterface copies the request type code into type.
	 */
	public HttpUtils httpUtils;
	/**
	 * Null until SetStopReference is called; HttpManager reads bStop before every send.
	 */
	public HttpStopObject stopObject;
	
	public HttpRequestData() {
		this.type = -1;
		this.httpUtils = null;
		this.stopObject = null;
	}

	/**
	 * Send http request
	 * @return response as appropriate object
	 * @throws ParserConfigurationException 
	 * @throws SAXException 
	 * @throws IOException 
	 */
	public abstract HttpResponseData sendHttpRequestData(String hostName) throws IOException, ParserConfigurationException, SAXException ;
	
	public void SetStopReference(HttpStopObject stopObject)
	{
		this.stopObject = stopObject;
	}
	
	/**
	 * Subclasses override this to abort an in-flight request.
	 */
	public void cancel() {
		//Do nothing in base class
	}
}
