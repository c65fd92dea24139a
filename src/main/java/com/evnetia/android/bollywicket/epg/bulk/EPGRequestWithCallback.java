/*
 * Extends a request with its own EPGCallback, so each queued request carries its result receiver.
 */
package com.evnetia.android.bollywicket.epg.bulk;

/**
 * EPG request with callback.
 */
public class EPGRequestWithCallback extends EPGRequest 
{

	public EPGCallback callback = null;
	public EPGRequestWithCallback(Object request, int queryType, EPGCallback cb)
	{
		super(request, queryType);
		callback = cb;
	}
}
