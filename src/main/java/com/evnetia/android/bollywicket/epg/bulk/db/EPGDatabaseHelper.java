/*
 * Wraps one SQLite file that holds one day's channels and programs, and gates loading and reading
 * with a small state machine. On construction the file is loaded if the channels table has any
 * row, whose date it adopts; otherwise it is initialized. allocate assigns a date.
 * openTransactionForLoading then begins a transaction and compiles the insert statements,
 * addChannel and addProgram insert rows through them, and closeTransactionAfterLoading commits or
 * rolls back and wakes waiting readers. getProgramList blocks on the shared lock until a load
 * finishes, while the other queries read whatever rows exist. truncate empties both tables and
 * returns the slot to initialized.
 */
package com.evnetia.android.bollywicket.epg.bulk.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import com.evnetia.android.bollywicket.http.data.BulkEPGProgramData;
import com.evnetia.android.bollywicket.http.data.ChannelData;
import com.evnetia.android.bollywicket.http.data.ProgramData;
import com.evnetia.sdk.Logger;

import java.util.HashMap;
import java.util.Vector;

public class EPGDatabaseHelper extends SQLiteOpenHelper {
	
	/**
	 * Transitions: initialized to allocated through allocate, allocated to loading through
	 * openTransactionForLoading, and loading to loaded or initialized through
	 * closeTransactionAfterLoading. Construction and truncate set loaded or initialized from the
	 * stored rows. STATE_INVALID holds only until the constructor finishes.
	 */
	public static final int STATE_INVALID = -1;
	public static final int STATE_INITIALIZED = 0;
	public static final int STATE_ALLOCATED = 1;
	public static final int STATE_LOADING = 2;
	public static final int STATE_LOADED = 3;
	
	private int state = STATE_INVALID;
	
	private String name;
	/**
	 * Day this file holds. It is stamped into each inserted channel row and used to filter reads.
	 * It is null while the tables are empty and no date has been allocated.
	 */
	private String date;
	/**
	 * -1 means no known timestamp; truncate resets ts to it.
	 */
	private long ts = -1;
	
	/**
	 * Raising this makes onUpgrade drop and recreate both tables, which discards the stored
	 * listings.
	 */
	private static final int DATABASE_VERSION = 2;
	private static final String TABLE_CHANNELS = "channels";
	private static final String TABLE_PROGRAMS = "programs";
	
	private static final String KEY_CHANNEL_ID = "channelId";
	private static final String KEY_CHANNEL_NAME = "channelName";
	private static final String KEY_CHANNEL_LOGO_PATH = "channelLogoPath";
	private static final String KEY_CHANNEL_GENRE = "channelGenre";
	private static final String KEY_CHANNEL_DATE = "channelDate";
	
	private static final String KEY_EVENT_ID = "eventId";
	private static final String KEY_PROGRAM_ID = "programId";
	private static final String KEY_PROGRAM_NAME = "programName";
	private static final String KEY_PROGRAM_DESC = "programDesc";
	private static final String KEY_PROGRAM_CAST = "programCast";
	private static final String KEY_PROGRAM_LOGO_PATH = "programLogoPath";
	private static final String KEY_GENRE = "genre";
	private static final String KEY_START_DATE = "startDate";
	private static final String KEY_START_TIME = "startTime";
	private static final String KEY_DURATION = "duration";
	private static final String KEY_END_TIME_EPOCH = "endTimeEpoch";
	
	/**
	 * A channel is unique per (channelId, channelDate), so inserting the same channel again for
	 * the same day replaces its row through INSERT OR REPLACE.
	 */
	private static String CREATE_CHANNELS_TABLE = "CREATE TABLE " + TABLE_CHANNELS + "(" + KEY_CHANNEL_ID + " VARCHAR(30),"
            + KEY_CHANNEL_NAME + " VARCHAR(256)," 
			+ KEY_CHANNEL_LOGO_PATH + " VARCHAR(1024)," + KEY_CHANNEL_GENRE + " VARCHAR(30),"
            + KEY_CHANNEL_DATE + " VARCHAR(10), UNIQUE (" + KEY_CHANNEL_ID + ", " + KEY_CHANNEL_DATE + "))";
	
	/**
	 * Column order fixes the cursor indices read later: 0 eventId, 1 channelId (not read back), 2
	 * programId, and so on through 11 endTimeEpoch. A program is unique on channel, program id,
	 * start date and start time.
	 */
	private static String CREATE_PROGRAMS_TABLE = "CREATE TABLE " + TABLE_PROGRAMS + "(" + KEY_EVENT_ID + " VARCHAR(75),"
			+ KEY_CHANNEL_ID + " VARCHAR(30)," + KEY_PROGRAM_ID + " VARCHAR(100)," + KEY_PROGRAM_NAME + " VARCHAR(256),"
            + KEY_PROGRAM_DESC + " VARCHAR(10000)," + KEY_PROGRAM_CAST + " VARCHAR(512)," + KEY_PROGRAM_LOGO_PATH + " VARCHAR(1024),"
            + KEY_GENRE + " VARCHAR(75)," + KEY_START_DATE + " VARCHAR(10)," + KEY_START_TIME + " VARCHAR(10)," 
            + KEY_DURATION + " INT," + KEY_END_TIME_EPOCH + " BIGINT, UNIQUE (" + KEY_CHANNEL_ID + ", " + KEY_PROGRAM_ID 
            + ", " + KEY_START_DATE + ", " + KEY_START_TIME + "))";
	
	private static String QUERY_INSERT_CHANNEL = "INSERT OR REPLACE INTO channels(channelId,channelName,channelLogoPath,channelGenre,channelDate) " +
			" VALUES (?, ?, ?, ?, ?)";
	/**
	 * Compiled once per load by openTransactionForLoading and reused for every inserted row.
	 */
	private SQLiteStatement channelStmt;
	
	private static String QUERY_INSERT_PROGRAM = "INSERT OR REPLACE INTO programs(eventId,channelId,programId,programName,programDesc,programCast," +
			"programLogoPath,genre,startDate,startTime,duration,endTimeEpoch) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)"; 
	private SQLiteStatement programStmt;
	
	private SQLiteDatabase writeableDb;
	
	private static EPGDatabaseHelper dbHandler = null;
	
	/**
	 * Monitor shared by closeTransactionAfterLoading, which notifies, and getProgramList, which
	 * waits.
	 */
	private Object lock = new Object();
	
	public String getName() {
		return name;
	}
	
	public String getDate() {
		return date;
	}
	
	public long getLastModifiedTS() {
		return ts;
	}
	
	public void setLastModifiedTS(long ts) {
		this.ts = ts;
	}
	
	public int getState() {
		return state;
	}
	
	public static EPGDatabaseHelper getInstance() {
		return dbHandler;
	}
	
	public EPGDatabaseHelper(Context context, String name) {
		super(context, name, null, DATABASE_VERSION);
		this.name = name;
		// Opening the writable database runs onCreate or onUpgrade first, so the tables exist
		// before computeCurrentState queries them.
		writeableDb = this.getWritableDatabase();
		
		computeCurrentState();
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(CREATE_CHANNELS_TABLE);
		db.execSQL(CREATE_PROGRAMS_TABLE);
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_CHANNELS);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_PROGRAMS);
		onCreate(db);
	}
	
	public void openTransactionForLoading() throws Exception {
		
		// Only an allocated slot may load; any other state throws before a transaction is begun.
		// The transaction and both statements stay open until closeTransactionAfterLoading.
		if(state != STATE_ALLOCATED) {
			Logger.log_error("Invalid state " + state);
			throw new Exception("Invalid state " + state);
		}

		writeableDb.beginTransaction();
		channelStmt = writeableDb.compileStatement(QUERY_INSERT_CHANNEL);
		channelStmt.acquireReference();
		programStmt = writeableDb.compileStatement(QUERY_INSERT_PROGRAM);
		programStmt.acquireReference();
		state = STATE_LOADING;
	}
	
	public void closeTransactionAfterLoading(boolean transactionStatus) throws Exception {
		// The statements are released and closed before the state is checked. With true the
		// transaction commits and the slot is loaded. With false setTransactionSuccessful is
		// skipped, so endTransaction rolls back the inserted rows and the slot returns to
		// initialized, keeping its date.
		channelStmt.releaseReference();
		programStmt.releaseReference();
		channelStmt.close();
		programStmt.close();
		if(state != STATE_LOADING) {
			Logger.log_error("Invalid state " + state);
			throw new Exception("Invalid state " + state);
		}
		if(transactionStatus == true) {
			writeableDb.setTransactionSuccessful();
			state = STATE_LOADED;
		} else {
			state = STATE_INITIALIZED;
		}
		writeableDb.endTransaction();
		// Wakes every thread blocked in getProgramList.
		synchronized(lock) {
			lock.notifyAll();
		}
	}
	
	/**
	 * The date is read from the stored rows rather than the field. After a truncate it becomes
	 * null and the state initialized, and a file still holding rows from an earlier run comes back
	 * loaded.
	 */
	private void computeCurrentState() {
		String date = getFirstChannelRecordDate();
		this.date = date;
		if(date != null) {
			state = STATE_LOADED;
		} else {
			state = STATE_INITIALIZED;
		}
	}
	
	/**
	 * Valid only between openTransactionForLoading and closeTransactionAfterLoading, because
	 * channelStmt is compiled there. The row takes the slot's date, not one from channelData.
	 * clearBindings resets the parameters for the next row.
	 */
	public void addChannel(ChannelData channelData) {
		
		channelStmt.bindString(1, channelData.getChannelId());
		channelStmt.bindString(2, channelData.getChannelName());
		channelStmt.bindString(3, channelData.getRelativeLogoPath());
		channelStmt.bindString(4, channelData.getGenre());
		channelStmt.bindString(5, date);
		channelStmt.execute();
		channelStmt.clearBindings();
	}
	
	/**
	 * Same precondition as addChannel. startDate comes from programData, so getProgramList finds
	 * the row only when that date equals the slot's date.
	 */
	public void addProgram(String channelId, ProgramData programData) {
		programStmt.bindString(1, programData.getEventId());
		programStmt.bindString(2, channelId);
		programStmt.bindString(3, programData.getProgramId());
		programStmt.bindString(4, programData.getProgramName());
		programStmt.bindString(5, programData.getProgramDesc());
		programStmt.bindString(6, programData.getCast());
		programStmt.bindString(7, programData.getProgramLogo());
		programStmt.bindString(8, programData.getGenre());
		programStmt.bindString(9, programData.getProgramDate());
		programStmt.bindString(10, programData.getProgramTime());
		programStmt.bindLong(11, programData.getDuration());
		programStmt.bindLong(12, programData.getEndTimeEpoch());
		programStmt.execute();
		programStmt.clearBindings();
	}
	
	/**
	 * Matches the id across all dates and takes the first row. An unknown id yields an empty
	 * ChannelData rather than null.
	 */
	private ChannelData getChannel(String channelId) {
    	String SELECT_QUERY = "SELECT * FROM " + TABLE_CHANNELS + " WHERE " + KEY_CHANNEL_ID + " =?";
    	
    	Cursor cursor = writeableDb.rawQuery(SELECT_QUERY, new String[] {channelId});
    	ChannelData channelData = new ChannelData();
    	
    	if(cursor.moveToFirst()) {
    		channelData.setChannelId(cursor.getString(0));
    		channelData.setChannelName(cursor.getString(1));
    		channelData.setRelativeLogoPath(cursor.getString(2));
    		channelData.setGenre(cursor.getString(3));
    	}
    	cursor.close();
    	return channelData;
	}
	
	public String getFirstChannelRecordDate() {
		// LIMIT 1 without ORDER BY returns any row's date. Rows inserted through addChannel all
		// share the slot's date, and an empty table gives null.
		String QUERY = "SELECT " + KEY_CHANNEL_DATE + " FROM " + TABLE_CHANNELS + " LIMIT 1 ";
		String date = null;
		Cursor cursor = writeableDb.rawQuery(QUERY, null);
		if(cursor != null && cursor.getCount() > 0) {
			cursor.moveToFirst();
			date = cursor.getString(0);
		}
		cursor.close();
		return date;
	}
	
	public Vector<BulkEPGProgramData> getProgramList(Vector<String> channelIds) {
		// Bounds of -1 turn the time filter off.
		return getProgramList(channelIds, -1, -1);
	}
	
	public Vector<BulkEPGProgramData> getProgramList(Vector<String> channelIds, long fromTS, long toTS) {
		
		// A caller arriving before a load ends waits for the next closeTransactionAfterLoading,
		// whether it committed or rolled back, so the state after waking is not guaranteed to be
		// loaded.
		synchronized(lock) {
			// Block until the loading transaction signals completion
			if(state != STATE_LOADED) {
				try {
					Logger.log_info("Waiting for loading to complete for Date " + date);
					lock.wait();
				} catch(InterruptedException exp) {
					exp.printStackTrace();
				}
			}
		}
		Logger.log_info("Getting Program List for Date " + date + " current state " + state + 
				" after time " + fromTS + " before time " + toTS);
		String PROGRAM_SELECT_QUERY;
		String timeClause = "";
		// Only one bound applies, and fromTS wins when both are positive. fromTS keeps programs
		// still running after it: with fromTS 1000, a program ending at 1200 is kept. toTS keeps
		// programs whose start, taken as endTimeEpoch minus duration, is at or before it: end 1200
		// and duration 300 give start 900, which is kept for toTS 1000.
		if(fromTS > 0) {
			timeClause = "AND " + KEY_END_TIME_EPOCH + " > " + fromTS; 
		} else if(toTS > 0) {
			timeClause = "AND (" + KEY_END_TIME_EPOCH + " - " + KEY_DURATION + ") <= " + toTS;
		}
		Vector<BulkEPGProgramData> programDataList = new Vector<BulkEPGProgramData>();
		// One result per requested id, in input order, even when the id has no channel row or no
		// programs.
		for(int i=0; i<channelIds.size(); i++) {
			BulkEPGProgramData bulkProgramData = new BulkEPGProgramData();
			Vector<ProgramData> programDataVector = new Vector<ProgramData>();
			bulkProgramData.setDate(date);
			String channelId = channelIds.elementAt(i);
			ChannelData channelData = getChannel(channelId);
			
			bulkProgramData.setChannelData(channelData);
			// startTime is a VARCHAR column, so ORDER BY compares it as text.
			PROGRAM_SELECT_QUERY = "SELECT * FROM " + TABLE_PROGRAMS + " WHERE " + KEY_CHANNEL_ID + " = ? AND " 
					+ KEY_START_DATE + " = ?" + " " + timeClause + " ORDER BY " + KEY_START_TIME;
			
			String queryArgs[] = {channelId, date};
			Cursor cursor = writeableDb.rawQuery(PROGRAM_SELECT_QUERY, queryArgs);
			
			if(cursor.moveToFirst()) {
				do {
					ProgramData programData = new ProgramData();
					programData.setEventId(cursor.getString(0));
					programData.setProgramId(cursor.getString(2));
					programData.setProgramName(cursor.getString(3));
					programData.setProgramDesc(cursor.getString(4));
					programData.setCast(cursor.getString(5));
					programData.setProgramLogo(cursor.getString(6));
					programData.setGenre(cursor.getString(7));
					programData.setProgramDate(cursor.getString(8));
					programData.setProgramTime(cursor.getString(9));
					programData.setDuration(cursor.getLong(10));
					programData.setEndTimeEpoch(cursor.getLong(11));
					
					programDataVector.add(programData);
				} while(cursor.moveToNext());
			}
			cursor.close();
			bulkProgramData.setPrograms(programDataVector);
			programDataList.add(bulkProgramData);
		}
		return programDataList;
	}
	
	/**
	 * Matches the query as a substring of name, description, cast or genre across every row in the
	 * file, not limited by date or state. In the LIMIT clause, start is the number of rows skipped
	 * and offset is the number of rows returned: start 20 and offset 10 return rows 21 to 30. A %
	 * or _ inside query acts as a wildcard.
	 */
	public Vector<ProgramData> searchPrograms(String query, int start, int offset) {
		Logger.log("Searching for " + query + " with date " + date);
		Vector<ProgramData> programList = new Vector<ProgramData>();
		String likeArg = "%" + query + "%";
		String PROGRAM_SELECT_QUERY = "SELECT * FROM " + TABLE_PROGRAMS + " WHERE " + KEY_PROGRAM_NAME + " LIKE ? OR " 
									+ KEY_PROGRAM_DESC + " LIKE ? OR " 
									+ KEY_PROGRAM_CAST + " LIKE ? OR "
									+ KEY_GENRE + " LIKE ? "
									+ "LIMIT " + start + ", " + offset;
		String queryArgs[] = {likeArg, likeArg, likeArg, likeArg};

		Cursor cursor = writeableDb.rawQuery(PROGRAM_SELECT_QUERY, queryArgs);
		if(cursor.moveToFirst()) {
			do {
				ProgramData programData = new ProgramData();
				programData.setEventId(cursor.getString(0));
				programData.setProgramId(cursor.getString(2));
				programData.setProgramName(cursor.getString(3));
				programData.setProgramDesc(cursor.getString(4));
				programData.setCast(cursor.getString(5));
				programData.setProgramLogo(cursor.getString(6));
				programData.setGenre(cursor.getString(7));
				programData.setProgramDate(cursor.getString(8));
				programData.setProgramTime(cursor.getString(9));
				programData.setDuration(cursor.getLong(10));
				programData.setEndTimeEpoch(cursor.getLong(11));
				programList.add(programData);
			} while(cursor.moveToNext());
		}
		cursor.close();
		return programList;
	}
	
	/**
	 * Only channels stamped with this slot's date are returned, giving an empty list when none
	 * exist.
	 */
	public Vector<ChannelData> getAllChannels() {
		Vector<ChannelData> channelList = new Vector<ChannelData>();
		String SELECT_QUERY = "SELECT * FROM " + TABLE_CHANNELS + " WHERE " + KEY_CHANNEL_DATE + "=?";
		String queryArgs[] = {date};
		Cursor cursor = writeableDb.rawQuery(SELECT_QUERY, queryArgs);
		
		if(cursor.moveToFirst()) {
			do {
				ChannelData channelData = new ChannelData();
				channelData.setChannelId(cursor.getString(0));
				channelData.setChannelName(cursor.getString(1));
				channelData.setRelativeLogoPath(cursor.getString(2));
				channelData.setGenre(cursor.getString(3));
				channelList.add(channelData);
			} while(cursor.moveToNext());
		}
		cursor.close();
		return channelList;
	}
	
	/**
	 * Same rows keyed by channelId. Ids are unique within one date, so no entry overwrites
	 * another.
	 */
	public HashMap<String, ChannelData> getAllChannelsMap() {
		HashMap<String, ChannelData> channelMap = new HashMap<String, ChannelData>();
		String SELECT_QUERY = "SELECT * FROM " + TABLE_CHANNELS + " WHERE " + KEY_CHANNEL_DATE + "=?";
		String queryArgs[] = {date};
		Cursor cursor = writeableDb.rawQuery(SELECT_QUERY, queryArgs);
		
		if(cursor.moveToFirst()) {
			do {
				ChannelData channelData = new ChannelData();
				channelData.setChannelId(cursor.getString(0));
				channelData.setChannelName(cursor.getString(1));
				channelData.setRelativeLogoPath(cursor.getString(2));
				channelData.setGenre(cursor.getString(3));
				channelMap.put(channelData.getChannelId(), channelData);
			} while(cursor.moveToNext());
		}
		cursor.close();
		return channelMap;
	}
	
	/**
	 * Only an initialized slot accepts a date. Otherwise this returns false and leaves date and ts
	 * unchanged.
	 */
	public boolean allocate(String date, long ts) {
		boolean allocated = false;
		if(state == STATE_INITIALIZED) {
			this.date = date;
			this.ts = ts;
			state = STATE_ALLOCATED;
			allocated = true;
		} 
		return allocated;
	}
	
	public void truncate() {
		// Deletes every row, then recomputes the state from the empty tables, which clears date
		// and sets initialized.
		writeableDb.delete(TABLE_CHANNELS, null, null);
		writeableDb.delete(TABLE_PROGRAMS, null, null);
		computeCurrentState();
		ts = -1;
	}
	
	/**
	 * Updates every row with this id across all dates and leaves channelDate unchanged. It returns
	 * the number of rows changed, which is 0 for an unknown id.
	 */
	public int updateChannel(ChannelData channelData) {
		
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(KEY_CHANNEL_ID, channelData.getChannelId());
		values.put(KEY_CHANNEL_NAME, channelData.getChannelName());
		values.put(KEY_CHANNEL_LOGO_PATH, channelData.getRelativeLogoPath());
		values.put(KEY_CHANNEL_GENRE, channelData.getGenre());
		return db.update(TABLE_CHANNELS, values, KEY_CHANNEL_ID + " = ?", 
				new String[] {channelData.getChannelId()});
	}
}
