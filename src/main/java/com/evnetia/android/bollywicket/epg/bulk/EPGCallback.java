/*
 * Receives a request's outcome, its query type and response, on success or error.
 */
package com.evnetia.android.bollywicket.epg.bulk;

/**
 * EPG callback.
 */
public interface EPGCallback
{
	public void epgCallback(int querytype, EPGResponse response);
	public void errorOccured(int querytype, EPGResponse response);
}
