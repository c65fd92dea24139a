package com.evnetia.android.bollywicket.epg.bulk;

import android.content.Context;

import com.evnetia.android.bollywicket.epg.bulk.db.DatabaseManager;
import com.evnetia.android.bollywicket.epg.bulk.db.EPGDatabaseHelper;
import com.evnetia.android.bollywicket.http.HDefines;
import com.evnetia.android.bollywicket.util.PrefUtils;
import com.evnetia.sdk.Logger;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;
import java.util.TimerTask;
import java.util.Vector;

/**
 * Runs one update cycle: fetch change details, truncate stale or modified dbs, then load the first
 * missing db. Each bulk response loads the next missing db, up to two days ahead.
 */
public class BulkEPGTimerTask extends TimerTask implements EPGCallback 
{
	//Reference to the timer task callback.
	private TimerTaskCallback statusCallback = null;
	//Bulk EPG client to communicate with the server.	
	private BulkEPG bulkEPG = null;
	//Simple date formatter to print only date. time will be set 0
	private SimpleDateFormat epgDateFormat = new SimpleDateFormat("dd-MM-yyyy");
	/**
	 * Set when a cycle starts and cleared on cancel, on error, or when no db is left to load. It
	 * blocks overlapping cycles.
	 */
	private boolean updateInProgress = false;
	private boolean isCancelled = false;
	//Current time in GMT when we started epg query request.
	private Calendar currentTimeInGMT;
	//EPG channel change details.
	HashMap<String, Long> epgChangesMap;
	//Date whose db is currently being loaded.
	private String currentDate = null;
	//Android Context.
	private Context context = null;
	
	public BulkEPGTimerTask(TimerTaskCallback cb, BulkEPG be, Context ctx)
	{
		statusCallback = cb;
		bulkEPG = be;
		context = ctx;
	}
	
	@Override
	public void run() 
	{
		triggerEPGUpdates();
	}
	
	/**
	 * Returns whether an update process is in progress or not.
	 */
	public boolean isUpdating()
	{
		return updateInProgress;
	}
	
	@Override
	public boolean cancel() 
	{
		// Only flags cancellation while an update runs, and returns false otherwise.
		// super.cancel() is not called, so the timer schedule is unaffected.
		if(updateInProgress)
		{
			bulkEPG.cancelAllRequests();
			// The callbacks check this and report onCancelled. Shown code never resets it, so
			// later cycles of this instance also end as cancelled.
			isCancelled = true;
		}
		return isCancelled;
	}
	
	/**
	 * Triggers EPG updates.
	 */
	public void triggerEPGUpdates()
	{
		if(updateInProgress == false)
		{
			// Set before the request goes out, so repeated triggers are ignored until a callback
			// clears it.
			updateInProgress = true;
			fetchEpgChangeDetails();
		}
		else
		{
			Logger.log_warn("Ignoring update request as an update currently in progress or config not yet set...");
		}
	}

	private void fetchCurrentServerTime()
	{
		bulkEPG.getServerTime(this);
	}
	
	private void refreshAccessToken(String username, String passwd, String accessToken)
	{
		bulkEPG.refreshAccessToken(this, username, passwd, accessToken);
	}
	
	/**
	 * Get EPG change details from server.
	 */
	private void fetchEpgChangeDetails()
	{
		bulkEPG.getEpgChangeDetails(this);
	}
	
	/**
	 * Get data from server.
	 * @param date
	 * @param daysinfuture
	 * @throws ParseException
	 */
	private void fetchBulkEPG(String date, int daysinfuture) throws ParseException
	{
		Calendar cal = Calendar.getInstance();
		cal.setTime(epgDateFormat.parse(date));
		bulkEPG.getBulkChannels(this, cal, daysinfuture);
	}
	
	/**
	 * check day for truncation of db.
	 * check for the following
	 * - dates that are older than current date - 1.
	 * - dates that are modified on server side based on the xml file.
	 * @return
	 * @throws ParseException
	 */
	private boolean checkAndTruncateDb() throws ParseException
	{
		boolean updated = false;
		Vector<DatabaseManager.EPGDb> dbItems = DatabaseManager.getInstance().getDbsMetadata();
		getPrevDbDate(dbItems);
		//Truncate older data
		for(int i = 0 ; i < dbItems.size() ; i ++)
		{
			DatabaseManager.EPGDb item = dbItems.elementAt(i);
			Date dbDate = null;
			// A db with a null or empty date is never truncated.
			if((item.date != null) && (item.date.equals("") == false))
			{
				dbDate = epgDateFormat.parse(item.date);
			}
			boolean truncate = false;
			if(dbDate != null)
			{
				//Check for outdated data.
				if(daysBetween(epgDateFormat.format(dbDate), 
						epgDateFormat.format(getZeroTimeDate(currentTimeInGMT.getTime()))) > 1)
				{
					truncate = true;
				}
				else
				{
					//check for modified date to see if we have to truncate the data.
					Long tsLong = epgChangesMap.get(epgDateFormat.format(dbDate));
					// Truncates when the server timestamp differs from the stored one. A date
					// missing from the server map is kept.
					if((tsLong != null) 
							&& (item.ts != tsLong.longValue()))
					{
						Logger.log_info("Truncating db as it is modified in server on " + tsLong.longValue() + " while local db time " + item.ts);
						truncate = true;
					}
					else
					{
						Logger.log_info("Db " + item.date + " is up to date, last modified " 
											+ (tsLong != null ? tsLong.longValue() : null) + " last updated " + item.ts);
					}
				}
			}
			if(truncate)
			{
				updated = true;
				Logger.log("Truncating db " + item.date);
				DatabaseManager.getInstance().truncateDb(item.date);
			}
		}
		return updated;
	}
	
	/**
	 * Allocates the first missing or invalid db from yesterday onwards and requests its data.
	 */
	private boolean checkAndLoadDb() throws ParseException
	{
		boolean updated = false;
		DatabaseManager.getInstance().printDb();
		// i runs from -1 to 2, covering yesterday, today and two days ahead.
		int i = -1;
		Calendar cal = Calendar.getInstance();
		cal.setTime(currentTimeInGMT.getTime());
		String epgDate = epgDateFormat.format(cal.getTime());
		//Load newer data, start from the current date and load from future.
		while(i < 3)
		{
			String date = incrementDate(epgDate, i);
			DatabaseManager.EPGDb item = DatabaseManager.getInstance().getDbsMetadata(date);
			//if the db date doesn't exist, get it from server.
			if((item == null) 
					|| ((item != null) && (item.state == EPGDatabaseHelper.STATE_INITIALIZED)))
			{
				Long tsLong = epgChangesMap.get(date);
				if(tsLong == null)
				{
					Logger.log("No ts value found in xml for date " + date);
					// Stores -1 as the timestamp, so a timestamp listed later by the server will
					// not match and the db gets truncated.
					tsLong = new Long(-1);
				}
				//allocate the db and get data from server.
				if(DatabaseManager.getInstance().allocateDb(date, tsLong))
				{
					currentDate = date;
					// i is passed as days in future, so -1 requests yesterday.
					fetchBulkEPG(date, i);
					updated = true;
				}
				else
				{
					Logger.log_error("Failed to allocate db for date " + date);
				}
				// Requests at most one db per call. The bulk response calls this again for the
				// next one.
				break;
			}
			i ++;
		}
		try {
			// The change map is persisted on every call, even when nothing was allocated.
			PrefUtils.setEPGChangesMap(context, epgChangesMap);
		} catch (IOException e) {
			e.printStackTrace();
		}		
		return updated;
	}
	
	/**
	 * Returns previous db date. 
	 * @param dbItems
	 * @return
	 * @throws ParseException
	 */
	private Date getPrevDbDate(Vector<DatabaseManager.EPGDb> dbItems) throws ParseException
	{
		// Returns the earliest parseable date, or null when no item has a date.
		Date prevDbDate = null;
		for(int i = 0 ; i < dbItems.size() ; i ++)
		{
			DatabaseManager.EPGDb item = dbItems.elementAt(i);
			Date itemDate = null;
			if((item.date != null) && (item.date.equals("") == false))
			{
				itemDate = epgDateFormat.parse(item.date);
				if(prevDbDate == null)
				{
					prevDbDate = itemDate;
				}
				else
				{
					if(itemDate.compareTo(prevDbDate) < 0)
					{
						prevDbDate = itemDate;
					}
				}
			}
		}
		return prevDbDate;
	}
	
	/**
	 * Checks for updates and load or store the data.
	 * @return
	 * @throws ParseException
	 */
	private boolean checkForUpdates() throws ParseException
	{
		boolean truncated = checkAndTruncateDb();
		boolean loadRequested = checkAndLoadDb();
		// Non-short-circuit | makes the load step run even when something was truncated.
		return (truncated | loadRequested);
	}
	
	/**
	 * EPG request callback.
	 */
	@Override
	public void epgCallback(int querytype, EPGResponse response) 
	{
		Exception exc = null;
		switch(querytype)
		{
		case EPGBase.QUERYTYPE_CHECK_EPG_CHANGE:
			Vector<Object> data = (Vector<Object>) response.response;
			// The response vector is ordered as GMT server time Calendar, change map, country code
			// String, status Integer.
			currentTimeInGMT =  (Calendar) data.elementAt(0);
			try 
			{
				if(isCancelled)
				{
					updateInProgress = false;
					if(statusCallback != null)
					{
						statusCallback.onCancelled();
					}
				}
				else
				{
				// Cleared first, so a status other than 0 or an exception below does not block later cycles.
				updateInProgress = false;
				Integer status = (Integer) data.elementAt(3);
				if( status.intValue() == HDefines.STATUS_SUCCESS)
				{
					String countryCodeEPG = (String) data.elementAt(2);
					String prvCountryCodeEPG = PrefUtils.getCountryCodeEPG(context);
					
					// On first use or a changed country code, all dbs are dropped before the
					// normal checks.
					if(prvCountryCodeEPG == null || (countryCodeEPG.compareTo(prvCountryCodeEPG) != 0))
					{
						PrefUtils.setCountryCodeEPG(context, countryCodeEPG);
						DatabaseManager.getInstance().truncateAllDbs();
					}
					Logger.log_info("hi check status = " + status.toString());
					Logger.log_info("hi check countryCodeEPG = " + countryCodeEPG);
					epgChangesMap = (HashMap<String, Long>) data.elementAt(1);
					// Reset so onCompletion reports null when no db was allocated in this pass.
					currentDate = null;
					updateInProgress = checkForUpdates();
					statusCallback.onCompletion(epgDateFormat.format(currentTimeInGMT.getTime()), currentDate, updateInProgress);
				}
				else if (status.intValue() == HDefines.STATUS_COUNTRY_NOT_SUPPORTING)
				{
					// Status 10 clears the stored country code and all dbs.
					PrefUtils.setCountryCodeEPG(context, "");
					DatabaseManager.getInstance().truncateAllDbs();
				}
				}
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
				Logger.log_error("Error while checking for updates " + e.getMessage());
			}
			break;
		case EPGBase.QUERYTYPE_CURRENT_TIME:
			currentTimeInGMT = (Calendar) response.response;
			try 
			{
				if(isCancelled)
				{
					updateInProgress = false;
					if(statusCallback != null)
					{
						statusCallback.onCancelled();
					}
				}
				else
				{
					fetchEpgChangeDetails();
				}
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
				Logger.log_error("Error while fetching epg details " + e.getMessage());
			}
			break;
		case EPGBase.QUERYTYPE_BULK_CHANNELS:
			String responseText = (String)response.response;
			try 
			{
				if(isCancelled)
				{
					updateInProgress = false;
				}
				else
				{
					// Continues the chain with the next missing date, or ends the cycle when none
					// is left.
					updateInProgress = checkAndLoadDb();
				}
			} 
			catch (Exception e) 
			{
				Logger.log_error("Exception in processing bulk query response " + e.getMessage());
				exc = e;
				updateInProgress = false;
			}
			if(statusCallback != null)
			{
				if(isCancelled)
				{
					statusCallback.onCancelled();
				}
				else if(exc == null)
				{
					statusCallback.onCompletion(epgDateFormat.format(currentTimeInGMT.getTime()), currentDate, updateInProgress);
				}
				else
				{
					statusCallback.onError(exc);
				}
			}
			break;
		case EPGBase.QUERYTYPE_REFRESH_ACCESS_TOKEN:
			Vector<Object> tokendata = (Vector<Object>) response.response;
			String accessToken = (String) tokendata.elementAt(0);
			Logger.log("Acces token refreshed");
			PrefUtils.setAccessToken(context, accessToken);
			fetchEpgChangeDetails();
			break;
		}
	}
	
	@Override
	public void errorOccured(int querytype, EPGResponse response) 
	{
		Logger.log_error("Error occured.. " + querytype);
		// A partially filled db is dropped, so a later cycle allocates and fetches it again.
		if((querytype == EPGBase.QUERYTYPE_BULK_CHANNELS) && (currentDate != null))
		{
			DatabaseManager.getInstance().truncateDb(currentDate);
		}
		Object o = null;
		
		if(response != null)
		{
			o = response.response;
		}
		
		updateInProgress = false;
		if(statusCallback != null)
		{
			statusCallback.onError(o);
		}
	}
	
	/**
	 * Truncates to midnight in the default time zone.
	 */
	private Date getZeroTimeDate(Date date) 
	{
	    Calendar cal = Calendar.getInstance();
		cal.setTime(date);
	    cal.set(Calendar.HOUR_OF_DAY, 0);
	    cal.set(Calendar.MINUTE, 0);
	    cal.set(Calendar.SECOND, 0);
	    cal.set(Calendar.MILLISECOND, 0);
	    return cal.getTime();
	  }
	/**
	 * Returns null when the date cannot be parsed.
	 */
	private String incrementDate(String date, int inc)
	{
		String incDate = null;
		SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");
		try 
		{
            // Incrementing the date by given days
			Calendar dateCal = Calendar.getInstance();
			dateCal.setTime(sdf.parse(date));
		    dateCal.add(Calendar.DATE, inc); //minus number would decrement the days
		    incDate = sdf.format(dateCal.getTime());
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		return incDate;
	}
	
	/**
	 * Counts days by stepping forward in GMT, so a start two days before the end gives 2. Returns
	 * 0 when start is not before end, and -1 on null or unparseable input.
	 */
	private int daysBetween(String startDate, String endDate)
	{
		int daysBetween = -1;
		if((startDate != null)
				&& (endDate != null))
		{
		  try 
		  {
				SimpleDateFormat epgDateFormat = new SimpleDateFormat("dd-MM-yyyy");
				epgDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
				
			    Calendar startCal = Calendar.getInstance();
			    startCal.setTime(epgDateFormat.parse(startDate));

			    Calendar endCal = Calendar.getInstance();
			    endCal.setTime(epgDateFormat.parse(endDate));

			    daysBetween = 0;
			    while (startCal.before(endCal)) 
			    {
				        startCal.add(Calendar.DAY_OF_MONTH, 1);
				        daysBetween++;
			    }
		  }
		  catch(Exception e)
		  {
			  e.printStackTrace();
		  }
		}
	    return daysBetween;
	}
	
	public static interface TimerTaskCallback
	{
		public void onCompletion(String startDate, String currentDate, boolean updateInProgress);
		public void onCancelled();
		public void onError(Object exception);
	}
}
