/*
 * Holds a result object together with the EPGRequest that produced it.
 */
package com.evnetia.android.bollywicket.epg.bulk;

public class EPGResponse 
{
	public Object response = null;
	public EPGRequest request = null;
	
	public EPGResponse(Object response,  EPGRequest request)
	{
		this.response = response;
		this.request = request;
	}
}
