/*
 * Keeps one downloader that turns calls into queued requests: each public method wraps its
 * arguments, a query type and a callback into requestQueue and wakes one waiting worker. Worker
 * threads made by createDataFetcherThread take a request under the queue lock and run
 * processRequest outside it. When it finishes, they remove the request and call the callback with
 * either the result or the exception. Server queries go out as HTTP request objects, and their
 * replies are reshaped into a GMT Calendar or a Vector. Day loads download a day file, hand it to
 * BulkEPGParser, and judge success by the state of that day's database.
 */
package com.evnetia.android.bollywicket.epg.bulk;

import android.content.Context;

import com.evnetia.android.bollywicket.epg.bulk.db.DatabaseManager;
import com.evnetia.android.bollywicket.epg.bulk.db.EPGDatabaseHelper;
import com.evnetia.android.bollywicket.http.HDefines;
import com.evnetia.android.bollywicket.http.HttpRequestData;
import com.evnetia.android.bollywicket.http.HttpResponseData;
import com.evnetia.android.bollywicket.http.HttpUtils;
import com.evnetia.android.bollywicket.http.request.HttpAuthenticateAndGetDetailsRequestData;
import com.evnetia.android.bollywicket.http.request.HttpCheckEPGChangedRequestData;
import com.evnetia.android.bollywicket.http.request.HttpGetServerTimeRequestData;
import com.evnetia.android.bollywicket.http.response.HttpAuthenticateAndGetDetailsResponseData;
import com.evnetia.android.bollywicket.http.response.HttpCheckEPGChangedResponseData;
import com.evnetia.android.bollywicket.http.response.HttpGetServerTimeResponseData;
import com.evnetia.android.bollywicket.util.PrefUtils;
import com.evnetia.sdk.Logger;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.Vector;
import java.util.zip.GZIPInputStream;

/**
 * Process-wide EPG downloader. Requests are queued with their callback and answered by EPGBase's
 * worker threads, one callback per request.
 */
public class BulkEPG extends EPGBase
{
	/**
	 * Created by the first openInstance call and kept for the process; requestQueue and context
	 * are set only there.
	 */
	private static BulkEPG instance = null;
	private Context context = null;
	
	/**
	 * Returns the single instance, so the manager can stop and start it again.
	 */
	public static synchronized BulkEPG openInstance(Context ctx)
	{
		// Only the first call builds the queue and keeps the application context, which outlives
		// any activity passed as ctx.
		if(instance == null)
		{
			instance = new BulkEPG();
			instance.requestQueue = new Vector();
			instance.context = ctx.getApplicationContext();
		}
		// Runs on every call, not only the first, and always with the stored application context.
		DatabaseManager.initialize(instance.context);
		return instance;
	}
	
	public void getEpgChangeDetails(EPGCallback cb)
	{
		// The result, built in processRequest, is a Vector of server time as a GMT Calendar,
		// change map, country code and status, in that order.
		addRequest(new HttpCheckEPGChangedRequestData(), QUERYTYPE_CHECK_EPG_CHANGE, cb);
	}
	
	public void getServerTime(EPGCallback cb)
	{
		HttpGetServerTimeRequestData request = new HttpGetServerTimeRequestData();
		// Only this request asks for the multipart response format; the other requests leave
		// respFormat as constructed.
		request.respFormat = HDefines.HTTP_MULTIPART_POST_RESPONSE_FORMAT;
		addRequest(request, QUERYTYPE_CURRENT_TIME, cb);
	}
	
	public void refreshAccessToken(EPGCallback cb, String username, String passwd, String accessToken)
	{
		HttpAuthenticateAndGetDetailsRequestData request = new HttpAuthenticateAndGetDetailsRequestData();
		request.userName = username;
		request.password = passwd;
		request.accessToken = accessToken;
		// The callback gets a one-element Vector holding the new access token, or errorOccured
		// when the reply status is not success.
		addRequest(request, QUERYTYPE_REFRESH_ACCESS_TOKEN, cb);
	}
	
	/**
	 * Loads the EPG file of the given day into the database the caller allocated for it.
	 */
	public void getBulkChannels(EPGCallback cb, Calendar day, int daysinfuture)
	{
		// The Calendar itself is the queued request object; only the query type tells
		// processRequest to pass it to loadDay instead of casting it to HttpRequestData.
		addRequest(day, QUERYTYPE_BULK_CHANNELS, cb);
	}
	
	private void addRequest(Object request, int queryType, EPGCallback cb)
	{
		// Must lock the same monitor the workers wait on, or notify would throw and waiting
		// workers would not wake.
		synchronized (requestQueue) 
		{
			requestQueue.addElement(new EPGRequestWithCallback(request, queryType, cb));
			requestQueue.notify();
		}
	}
	
	/**
	 * Server replies carry epoch seconds; the multiply happens in long arithmetic, so 90 seconds
	 * becomes 90000 ms without int overflow.
	 */
	private static Calendar getGMTCalendar(long epochSeconds)
	{
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		cal.setTimeInMillis(epochSeconds * 1000);
		return cal;
	}
	
	@Override
	public DataFetcherThreadBase createDataFetcherThread(int index)
	{
		return new DataFetcherThread(index);
	}
	
	/**
	 * Each instance is one worker loop over the outer requestQueue, sharing its lock with
	 * addRequest.
	 */
	private class DataFetcherThread extends DataFetcherThreadBase
	{
		private DataFetcherThread(int index)
		{
			super(index);
		}
		
		@Override
		public void run()
		{
			while(running)
			{
				EPGRequest request = null;
				synchronized (requestQueue) 
				{
					// The request stays in requestQueue while it is processed and is removed only
					// after processRequest returns or throws.
					request = getRequest();
					if(request == null)
					{
						// running is read under the lock stop() takes before notifyAll, so no wake-up is lost.
						try
						{
							if(running)
							{
								requestQueue.wait();
							}
						}
						catch (InterruptedException e) 
						{
							Logger.log_exception(e);
						}
						// After a wait or an interrupt the loop starts over, checking running and
						// the queue again.
						continue;
					}
				}
				Object result = null;
				Exception error = null;
				try
				{
					// Runs without holding the lock, so addRequest and other workers are not held
					// up by network or parsing.
					result = processRequest(request);
				}
				catch (Exception e) 
				{
					Logger.log_exception(e);
					// Any exception is kept for the error branch, and the worker goes on with the
					// next request.
					error = e;
				}
				synchronized (requestQueue) 
				{
					requestQueue.removeElement(request);
				}
				// Callbacks run on this worker thread after the request has left the queue, and
				// exactly one of the two is called per request.
				EPGCallback cb = ((EPGRequestWithCallback)request).callback;
				if(error == null)
				{
					cb.epgCallback(request.queryType, new EPGResponse(result, request));
				}
				else
				{
					cb.errorOccured(request.queryType, new EPGResponse(error, request));
				}
			}
		}
		
		@Override
		protected Object processRequest(EPGRequest request) throws Exception
		{
			// Day loads carry a Calendar, not an HttpRequestData, so they have to branch off
			// before the cast below.
			if(request.queryType == QUERYTYPE_BULK_CHANNELS)
			{
				return loadDay((Calendar) request.request);
			}
			// Type 24 is not in HttpInterface, so every request object is sent directly.
			HttpResponseData resp = ((HttpRequestData) request.request).sendHttpRequestData(HDefines.HTTP_SERVER_URL);
			// Collects multi-value results, which the caller receives as the EPGResponse result.
			Vector<Object> data = new Vector<Object>();
			switch(request.queryType)
			{
			case QUERYTYPE_CHECK_EPG_CHANGE:
				// Typed as the subclass, whose own status field shadows HttpResponseData.status.
				HttpCheckEPGChangedResponseData changes = (HttpCheckEPGChangedResponseData) resp;
				data.add(getGMTCalendar(changes.epochTime));
				data.add(changes.epgChangeMap);
				data.add(changes.countryCode);
				data.add(new Integer(changes.status));
				return data;
			case QUERYTYPE_CURRENT_TIME:
				return getGMTCalendar(((HttpGetServerTimeResponseData) resp).epochTime);
			case QUERYTYPE_REFRESH_ACCESS_TOKEN:
				HttpAuthenticateAndGetDetailsResponseData auth = (HttpAuthenticateAndGetDetailsResponseData) resp;
				// A non-success status is turned into an exception, so the worker reports it
				// through errorOccured rather than epgCallback.
				if(auth.status != HDefines.STATUS_SUCCESS)
				{
					throw new Exception("Access token refresh failed with status " + auth.status);
				}
				data.add(auth.accessToken);
				return data;
			}
			// Any other query type yields null, which still reaches epgCallback as a success.
			return null;
		}
		
		/**
		 * Returns the loaded date, or throws when the day's database did not reach STATE_LOADED.
		 */
		private String loadDay(Calendar day) throws Exception
		{
			// date uses the database naming format and selects this day's helper; the URL below
			// formats the same day differently.
			String date = new SimpleDateFormat(BulkEPGManager.EPGDB_DATE_FORMAT).format(day.getTime());
			EPGDatabaseHelper dbh = DatabaseManager.getInstance().getHelper(date);
			try
			{
				// The country code from preferences replaces the literal word countrycode in the
				// URL pattern, and String.format then inserts the day.
				String url = String.format(HDefines.EPG_DATA_REGEX_URL.replace("countrycode", PrefUtils.getCountryCodeEPG(context)), 
						new SimpleDateFormat(HDefines.EPG_REGEX_DATE_FORMAT).format(day.getTime()));
				Logger.log("Fetching EPG " + url);
				InputStream in = new BufferedInputStream((InputStream) new HttpUtils().sendGetRequest(url, "", null, false));
				// The day file is gzip; a plain XML body is also accepted.
				in.mark(2);
				// Gzip data starts with the bytes 0x1f 0x8b; mark(2) covers both reads, so after
				// reset the parser sees the stream from its first byte either way.
				boolean gzip = (in.read() == 0x1f) && (in.read() == 0x8b);
				in.reset();
				BulkEPGParser.parseBulkEPGOnDate(date, gzip ? new GZIPInputStream(in) : in);
			}
			finally
			{
				// A day that failed before parsing is still ALLOCATED: ending an empty load wakes
				// anyone waiting on it.
				if(dbh.getState() == EPGDatabaseHelper.STATE_ALLOCATED)
				{
					// Being in finally, this also runs when the download or parse throws, and that
					// exception still propagates to run.
					dbh.openTransactionForLoading();
					dbh.closeTransactionAfterLoading(false);
				}
			}
			// The parser swallows parse errors, so the state tells whether the day loaded.
			if(dbh.getState() != EPGDatabaseHelper.STATE_LOADED)
			{
				// Reaches run like any other exception, which reports it through errorOccured.
				throw new Exception("EPG of " + date + " not loaded");
			}
			return date;
		}
	}
}
