/*
 * Keeps a fixed pool of four per-day EPG SQLite files and routes callers to the one whose stored
 * date matches. It works as a singleton: initialize builds the pool once, getInstance returns it,
 * and close shuts every file and clears the instance. Each slot is an EPGDatabaseHelper. Dates are
 * handed out through allocateDb, found by date through getHelper or getDbsMetadata, and emptied
 * through truncateDb or truncateAllDbs so the slot can be reused.
 */
package com.evnetia.android.bollywicket.epg.bulk.db;

import android.content.Context;

import com.evnetia.android.bollywicket.util.PrefUtils;
import com.evnetia.sdk.Logger;

import java.util.Vector;

public class DatabaseManager {
	private static final String EPG_DATABASE_POSTFIX = "_epg.db";
	
	/**
	 * Copy of one slot's name, date, timestamp and state, taken at call time; later changes to the
	 * helper do not update it.
	 */
	public class EPGDb {
		public String dbName;
		public String date;
		public long ts;
		public int state = -1;
	}
	
	private Vector<EPGDatabaseHelper> dbList = new Vector<EPGDatabaseHelper>();
	
	private static DatabaseManager dbManager = null;
	
	private DatabaseManager(Context context) {
		// Slot names come from the index, so slot 0 opens "0_epg.db" and slot 3 opens "3_epg.db".
		// A slot whose tables already hold rows reports a date, and its timestamp is restored from
		// preferences for that date. A failure there is only logged, which leaves ts at -1, and
		// the slot is still added.
		for(int i=0; i<4; i++) {
			EPGDatabaseHelper dbHelper = new EPGDatabaseHelper(context, i+EPG_DATABASE_POSTFIX);
			if(dbHelper.getDate() != null) {
				try {
					dbHelper.setLastModifiedTS(PrefUtils.getEPGTS(context, dbHelper.getDate()));
				} catch(Exception exp) {
					Logger.log_exception(exp);
					exp.printStackTrace();
				}
			}
			dbList.add(dbHelper);
		}
	}
	
	/**
	 * Only the first call builds the pool. Later calls keep the existing instance and ignore their
	 * context until close clears it.
	 */
	public static void initialize(Context context) {
		if(dbManager == null) {
			dbManager = new DatabaseManager(context);
		}
	}
	
	/**
	 * Closes the four helpers, then clears the singleton, so getInstance returns null until
	 * initialize runs again.
	 */
	public void close() {
		if(dbManager != null) {
			for(int i=0; i<4; i++) {
				dbList.elementAt(i).close();
			}
		}
		dbManager = null;
	}
	
	/**
	 * Null before initialize and after close.
	 */
	public static DatabaseManager getInstance() {
		return dbManager;
	}
	
	/**
	 * One entry per slot, including unallocated slots, which report a null date and state 0.
	 */
	public Vector<EPGDb> getDbsMetadata() {
		Vector<EPGDb> dbsMetadata = new Vector<EPGDb>();
		for(int i=0; i<dbList.size(); i++) {
			EPGDb dbMetadata = new EPGDb();
			dbMetadata.dbName = dbList.elementAt(i).getName();
			dbMetadata.date = dbList.elementAt(i).getDate();
			dbMetadata.ts = dbList.elementAt(i).getLastModifiedTS();
			dbMetadata.state = dbList.elementAt(i).getState();
			dbsMetadata.add(dbMetadata);
		}
		return dbsMetadata;
	}
	
	/**
	 * Returns the first slot whose date equals the argument, or null if none does; slots with a
	 * null date never match.
	 */
	public EPGDb getDbsMetadata(String date) {
		EPGDb dbMetadata = null;
		for(int i=0; i<dbList.size(); i++) {
			String dbDate = dbList.elementAt(i).getDate();
			if(dbDate != null && dbDate.equals(date)) {
				dbMetadata = new EPGDb();
				dbMetadata.dbName = dbList.elementAt(i).getName();
				dbMetadata.date = dbList.elementAt(i).getDate();
				dbMetadata.ts = dbList.elementAt(i).getLastModifiedTS();
				dbMetadata.state = dbList.elementAt(i).getState();
				break;
			}
		}
		return dbMetadata;
	}
	
	/**
	 * Same lookup as getDbsMetadata(String), but it returns the live helper so callers can load or
	 * query it.
	 */
	public EPGDatabaseHelper getHelper(String date) {
		EPGDatabaseHelper selDB = null;
		for(int i=0; i<dbList.size(); i++) {
			String dbDate = dbList.elementAt(i).getDate();
			if(dbDate != null && dbDate.equals(date)) {
				selDB = dbList.elementAt(i);
				break;
			}
		}
		return selDB;
	}
	
	public void printDb() {
		for(int i=0; i<dbList.size(); i++) {
			Logger.log("Dbs is " + dbList.elementAt(i).getName() + "/" + dbList.elementAt(i).getDate() + "/" + dbList.elementAt(i).getState() + "/" + dbList.elementAt(i).getLastModifiedTS());
		}
	}
	
	/**
	 * Gives the date to the first slot still in the initialized state. Slots that are allocated,
	 * loading or loaded refuse it, so this returns false once all four hold a date.
	 */
	public boolean allocateDb(String date, long ts) {
		boolean allocated = false;
		for(int i=0; i<dbList.size(); i++) {
			if(dbList.elementAt(i).allocate(date, ts)) {
				Logger.log("Allocating Db " + dbList.elementAt(i).getName() + "/" + dbList.elementAt(i).getDate());
				allocated = true;
				break;
			}
		}
		return allocated;
	}
	
	/**
	 * Only the first slot with a matching date is emptied; an unknown date does nothing. The
	 * emptied slot recomputes its state from its now-empty tables and becomes allocatable again.
	 */
	public void truncateDb(String date) {
		if(dbList != null && dbList.size() > 0) {
			int i;
			for(i=0; i<dbList.size(); i++) {
				String dbDate = dbList.elementAt(i).getDate();
				if(dbDate != null && dbDate.equals(date)) {
					break;
				}
			}
			if(i < dbList.size()) {
				dbList.elementAt(i).truncate();
			}
		}
	}
	
	/**
	 * Empties every slot, which frees all four for allocation.
	 */
	public void truncateAllDbs() {
		for(int i=0; i<dbList.size(); i++) {
			Logger.log("Truncating Db " + dbList.elementAt(i).getName());
			dbList.elementAt(i).truncate();
		}
	}
}
