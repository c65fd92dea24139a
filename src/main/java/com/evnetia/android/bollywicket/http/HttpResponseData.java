/*
 * Base for server replies: subclasses parse a reply string in createResponseData. HttpManager
 * reads status and responseCode, using status 1 for errors it builds itself.
 */
package com.evnetia.android.bollywicket.http;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public abstract class HttpResponseData {
	public int			type;
	
	public int 			status;	
	public int			mountStatus;

	public int 			responseCode;
	public String		responseDetail;
	
	public HttpResponseData() {
		this.type = -1;
		this.status = -1;
		this.mountStatus = 0;
		this.responseCode = -1;
		this.responseDetail = "";
	}
	
	public abstract HttpResponseData createResponseData(String str) throws ParserConfigurationException, SAXException, IOException;
}
