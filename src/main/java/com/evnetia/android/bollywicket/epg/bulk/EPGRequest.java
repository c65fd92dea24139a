/*
 * Pairs a request payload with its EPGBase query type, and inProcess marks it claimed by a worker.
 */
package com.evnetia.android.bollywicket.epg.bulk;

/**
 * EPG request.
 */
public class EPGRequest 
{
	public Object request = null;
	public int queryType = EPGBase.QUERYTYPE_INVALID;
	public boolean inProcess = false;
	public EPGRequest(Object request, int queryType)
	{
		this.request = request;
		this.queryType = queryType;
	}
}
