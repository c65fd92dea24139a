/*
 * Runs periodic bulk EPG updates and answers channel, program and search queries from per-date
 * databases. startManager stores the context and the status callback, then either initialises the
 * bulk downloader and the timer or just restarts the timer. The timer task reports back through
 * onCompletion and onError, which forward to the status callback. Queries look up the database
 * helper for the given date and return null when none exists.
 */
package com.evnetia.android.bollywicket.epg.bulk;

import android.content.Context;

import com.evnetia.android.bollywicket.epg.bulk.db.DatabaseManager;
import com.evnetia.android.bollywicket.epg.bulk.db.EPGDatabaseHelper;
import com.evnetia.android.bollywicket.http.data.ProgramData;
import com.evnetia.sdk.Logger;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Timer;
import java.util.Vector;

public class BulkEPGManager implements BulkEPGTimerTask.TimerTaskCallback {

	public static final String EPGDB_DATE_FORMAT = "dd-MM-yyyy";
	
	public static int BULK_EPG_UPDATE_INTERVAL_IN_MINS = 15;
	
	private Timer epgUpdateTimer = null;
	private BulkEPGTimerTask epgUpdateTask = null;
	private boolean running = false;
	
	private BulkEPG bulkEPG = null;
	private boolean isInitialized = false;
	private BulkEPGUpdateStatus statusCallback = null;
	private Context context = null;
	
	/**
	 * The context is taken only on the first start after construction or after stopManager; later
	 * calls keep the original one.
	 */
	public void startManager(BulkEPGUpdateStatus callback, Context ctx) {
		if(!running) {
			running = true;
			//There is a potential here for memory leakage we need to fill it.
			context = ctx;
		}
		// Set before the timer starts, so its first status is not lost.
		statusCallback = callback;
		if(!isInitialized) {
			init();
		} else {
			restartTimer();
		}
		
	}
	/**
	 * bulkEPG must exist before restartTimer, because the timer task is built with it.
	 */
	public void init() {
		bulkEPG = BulkEPG.openInstance(context);
		bulkEPG.start();
		restartTimer();
		isInitialized = true;
	}
	
	/**
	 * Expects an earlier startManager, because it stops bulkEPG, the task and the timer without
	 * null checks; afterwards the next start runs init again.
	 */
	public void stopManager() {
		running = false;
		isInitialized = false;
		bulkEPG.stop();
		epgUpdateTask.cancel();
		epgUpdateTimer.cancel();
	}

	@SuppressWarnings("unchecked")
	public Vector getChannelList(String date) {
		EPGDatabaseHelper dbh = DatabaseManager.getInstance().getHelper(date);
		if(dbh != null) {
			return dbh.getAllChannels();
		}
		return null;
	}
	
	/**
	 * Returns the programs of the given sources stored for the given date,
	 * limited by the given time bounds.
	 */
	@SuppressWarnings("unchecked")
	public Vector getProgramList(String date, Vector<String> sourceIdList, long afterTime, long beforeTime) {
		EPGDatabaseHelper dbh = DatabaseManager.getInstance().getHelper(date);
		if(dbh != null) {
			return dbh.getProgramList(sourceIdList, afterTime, beforeTime);
		}
		return null;
	}
	// Private methods start here.
	private String incrementDate(String date, int inc) {
		SimpleDateFormat sdf = new SimpleDateFormat(EPGDB_DATE_FORMAT);

		String tmpDate = null;

		try {
			Date dt = null;
			Calendar c = Calendar.getInstance();

			dt = sdf.parse(date);
			c.setTime(dt);
			c.add(Calendar.DATE, inc);

			tmpDate = sdf.format(c.getTime());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return tmpDate;
	}

	public interface SearchResult {
		void searchResult(String date, Vector<BulkEPGData> data);
	}

	/**
	 * A null or empty search string returns null without touching the database; start and offset
	 * are passed unchanged to the helper.
	 */
	public Vector<ProgramData> searchPrograms(String date, String searchString, SearchResult callbackHandler, int start, int offset) {
		if(searchString == null || searchString.length() <= 0) {
			return null;
		}
		Vector<ProgramData> resultData = null;
		EPGDatabaseHelper dbh = DatabaseManager.getInstance().getHelper(date);
		if(dbh != null) {
			resultData = dbh.searchPrograms(searchString, start, offset);
		}
		return resultData;
	}
	
	
	/**
	 * Cancels any earlier timer and task before scheduling anew, so only one update loop runs; the
	 * first run fires at once and then repeats every 15*60*1000 = 900,000 ms at the default
	 * interval.
	 */
	private void restartTimer() {
		if(epgUpdateTimer != null) {
            epgUpdateTimer.cancel();
		}
		
		if(epgUpdateTask != null) {
			epgUpdateTask.cancel();
		}
		
		epgUpdateTimer = new Timer();
		epgUpdateTask = new BulkEPGTimerTask(this, bulkEPG, context);
		
		epgUpdateTimer.scheduleAtFixedRate(epgUpdateTask, 0L, BULK_EPG_UPDATE_INTERVAL_IN_MINS*60*1000);
	}

	private void printMap(HashMap<String, Long> versionHashMap) {
		Iterator itr = versionHashMap.keySet().iterator();
		while(itr.hasNext()) {
			String key = itr.next().toString();
			String val = versionHashMap.get(key).toString();
			Logger.log(key+" "+val);
		}
	}
	
	public interface BulkEPGUpdateStatus {
		
		// If there was an error it will not include start and end date...
		void downloadCompleted(String startDate, String endDate, boolean downloadInProgress, Object object);
		
	}
	
    public void onCompletion(String startDate, String endDate, boolean downloadInProgress) {
    	if(statusCallback != null) {
    		statusCallback.downloadCompleted(startDate, endDate, downloadInProgress, null);
    	}
    }
    
    // NOT really required.
    public void onCancelled() {
    }
    
    /**
     * Errors reach the status callback as null dates, downloadInProgress false, and the exception
     * as the object.
     */
    public void onError(Object exception) {
    	if(statusCallback != null) {
    		statusCallback.downloadCompleted(null, null, false, exception);
    	}
    }
}
