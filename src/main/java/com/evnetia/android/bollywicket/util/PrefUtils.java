package com.evnetia.android.bollywicket.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.preference.PreferenceManager;

import com.evnetia.android.bollywicket.http.data.ChannelList;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;

/**
 * Utility class for reading and saving various user preferences.
 */
public class PrefUtils {
	
	/**
	 * These key strings are the names the values are stored under. Renaming one makes existing
	 * installs read its default instead of the saved value.
	 */
	private static final String PREF_REGISTERED = "registered";
	
	private static final String PREF_HELP_SEEN = "help_seen";
	
	public static final String PREF_PROFILE_SELECTION = "prefProfileSelection";
	
	private static final String PREF_USERNAME = "username";
	
	private static final String PREF_PASSWORD = "password";
	
	private static final String PREF_ACCESS_TOKEN = "access_token";
	
	private static final String PREF_LAST_PLAYED_CHANNEL = "last_channel";
	
	private static final String PREF_SUBS_VALIDITY = "subs_validity";
	
	private static final String PREF_LOGO_DOWNLOAD_DATE = "logo_dwnld_date";
	
	private static final String PREF_CHANNEL_LIST_DOWNLOAD_DATE = "channel_list_dwnld_date";
	
	private static final String PREF_FAVORITES_VERSION = "fav_version";
	
	private static final String PREF_LOGIN_STATE = "login_state";
	
	private static final String PREF_LAST_PLAY_POSITION = "last_play_position";
	
	private static final String FILENAME_CHANNEL_LIST = "channel_list";
	
	private static final String PREF_CHANNEL_VERSION = "channel_version";
	
	private static final String PREF_SUBS_NOTIFICATION_WHEN = "subs_notif_when";
	
	private static final String FILENAME_EPG_CHANGES_MAP = "epg_changes_map";
	
	private static final String PREF_COUNTRY_CODE = "country_code";
	
    private static final String PREF_COUNTRY_CODE_EPG = "epg_country_code";
	
	public static boolean getRegistrationValue(Context context){
		// Every accessor uses the default shared preferences file, and every setter saves with
		// commit(), which writes synchronously on the calling thread and whose result is ignored.
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(context);
		return settings.getBoolean(PREF_REGISTERED, false);
		
	}
	
	public static void setRegistrationValue(Context context,boolean val){
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(context);
		Editor edit = settings.edit();
		edit.putBoolean(PREF_REGISTERED, val);
		edit.commit();
	}
	
	public static boolean getHelpSeen(Context context){
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(context);
		return settings.getBoolean(PREF_HELP_SEEN, false);
		
	}
	
	public static void setHelpSeen(Context context,boolean val){
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(context);
		Editor edit = settings.edit();
		edit.putBoolean(PREF_HELP_SEEN, val);
		edit.commit();
	}
	
	/**
	 * @param context Application Context
	 * @return Username set by the user otherwise <code>null</code>
	 */
	public static String getUsername(Context context){
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(context);
		return settings.getString(PREF_USERNAME, null);
	}
	
	/**
	 * @param context Application Context
	 * @param val Username provided by the user
	 */
	public static void setUsername(Context context, String val) {
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(context);
		Editor edit = settings.edit();
		edit.putString(PREF_USERNAME, val);
		edit.commit();
	}
	
	/**
	 * @param context Application Context
	 * @return Password set by the user otherwise <code>null</code>
	 */
	public static String getPassword(Context context){
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(context);
		return settings.getString(PREF_PASSWORD, null);
	}
	
	/**
	 * @param context Application Context
	 * @param val Password provided by the user
	 */
	public static void setPassword(Context context, String val) {
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(context);
		Editor edit = settings.edit();
		edit.putString(PREF_PASSWORD, val);
		edit.commit();
	}
	
	/**
	 * @param context Application Context
	 * @return Access Token
	 */
	public synchronized static String getAccessToken(Context context){
		// Synchronized on the class, so a token read cannot run between another thread's
		// synchronized write and its commit. The other accessors are not synchronized.
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(context);
		return settings.getString(PREF_ACCESS_TOKEN, null);
	}
	
	/**
	 * @param context Application Context
	 * @param val Access Token
	 */
	public synchronized static void setAccessToken(Context context, String val) {
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(context);
		Editor edit = settings.edit();
		edit.putString(PREF_ACCESS_TOKEN, val);
		edit.commit();
	}
	
	/**
	 * @param context Application Context
	 * @return Channel Id of the last played channel 
	 */
	public static String getLastPlayedChannel(Context context){
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(context);
		return settings.getString(PREF_LAST_PLAYED_CHANNEL, null);
	}
	
	/**
	 * @param context Application Context
	 * @param val Channel Id of the last played channel
	 */
	public static void setLastPlayedChannel(Context context, String val) {
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(context);
		Editor edit = settings.edit();
		edit.putString(PREF_LAST_PLAYED_CHANNEL, val);
		edit.commit();
	}
	
	/**
	 * @param context Application Context
	 * @return Subscription validity, 0 if not set
	 */
	public static long getSubscriptionValidity(Context context){
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(context);
		// 0 means no validity has been saved.
		return settings.getLong(PREF_SUBS_VALIDITY, 0);
	}
	
	/**
	 * @param context Application Context
	 * @param val Subscription validity
	 */
	public static void setSubscriptionValidity(Context context, long val) {
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(context);
		Editor edit = settings.edit();
		edit.putLong(PREF_SUBS_VALIDITY, val);
		edit.commit();
	}
	
	/**
	 * @param context Application Context
	 * @return Last logo download date
	 */
	public static String getLogosDownloadDate(Context context){
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(context);
		return settings.getString(PREF_LOGO_DOWNLOAD_DATE, null);
	}
	
	/**
	 * @param context Application Context
	 * @param val Last logo download date
	 */
	public static void setLogosDownloadDate(Context context, String val) {
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(context);
		Editor edit = settings.edit();
		edit.putString(PREF_LOGO_DOWNLOAD_DATE, val);
		edit.commit();
	}
	
	/**
	 * @param context Application Context
	 * @return Last channel download date
	 */
	public static String getChannelListDownloadDate(Context context){
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(context);
		return settings.getString(PREF_CHANNEL_LIST_DOWNLOAD_DATE, null);
	}
	
	/**
	 * @param context Application Context
	 * @param val Last channel download date
	 */
	public static void setChannelListDownloadDate(Context context, String val) {
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(context);
		Editor edit = settings.edit();
		edit.putString(PREF_CHANNEL_LIST_DOWNLOAD_DATE, val);
		edit.commit();
	}
	
	
	/**
	 * @param context Application Context
	 * @return Favorites version
	 */
	public static String getFavoritesVersion(Context context){
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(context);
		// "0.0" is returned until a favorites version has been saved; this default is a string,
		// not a number.
		return settings.getString(PREF_FAVORITES_VERSION, "0.0");
	}
	
	/**
	 * @param context Application Context
	 * @param val Favorites version
	 */
	public static void setFavoritesVersion(Context context, String val) {
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(context);
		Editor edit = settings.edit();
		edit.putString(PREF_FAVORITES_VERSION, val);
		edit.commit();
	}
	
	/**
	 * @param context Application Context
	 * @return Login State
	 */
	public static int getLoginState(Context context){
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(context);
		// 0 is returned until a login state has been saved.
		return settings.getInt(PREF_LOGIN_STATE, 0);
	}
	
	/**
	 * @param context Application Context
	 * @param val Login State
	 */
	public static void setLoginState(Context context, int val) {
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(context);
		Editor edit = settings.edit();
		edit.putInt(PREF_LOGIN_STATE, val);
		edit.commit();
	}
	
	public static int getLastPlayPosition(Context context){
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(context);
		// 0 is returned until a play position has been saved.
		return settings.getInt(PREF_LAST_PLAY_POSITION, 0);
	}

	public static void setLastPlayPosition(Context context, int val) {
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(context);
		Editor edit = settings.edit();
		edit.putInt(PREF_LAST_PLAY_POSITION, val);
		edit.commit();
	}
	
	/**
	 * @param context Application Context
	 * @return {@link ChannelList} Object
	 * @throws IOException
	 * @throws ClassNotFoundException
	 */
	public static ChannelList getChannelList(Context context) throws IOException, ClassNotFoundException
	{
		ChannelList in = null;
		// No file yields null rather than an exception. This is also the state left by
		// saveChannelList(context, null).
		File file = context.getFileStreamPath(FILENAME_CHANNEL_LIST);
		if (file != null && file.exists())
		{
			FileInputStream fis = context.openFileInput(FILENAME_CHANNEL_LIST);
			ObjectInputStream is = new ObjectInputStream(fis);
			in = (ChannelList) is.readObject();
			is.close();
		}
		return in;
	}

	/**
	 * Saves ChannelList object in internal storage. If channel list is null then file is deleted.
	 * 
	 * @param context Application Context
	 * @param data Channel List
	 */
	public static void saveChannelList(Context context, ChannelList data) throws IOException
	{
		// Writing overwrites the whole previous file, because openFileOutput without MODE_APPEND
		// truncates it.
		if (data != null)
		{
			FileOutputStream fos = context.openFileOutput(FILENAME_CHANNEL_LIST, Context.MODE_PRIVATE);
			ObjectOutputStream os = new ObjectOutputStream(fos);
			os.writeObject(data);
			os.close();
		}
		else
		{
			// Deleting, rather than writing a null object, makes getChannelList take its no-file
			// path.
			context.deleteFile(FILENAME_CHANNEL_LIST);
		}
	}
	
	/**
	 * @param context Application Context
	 * @param val Channel Version
	 */
	public static void setChannelVersion(Context context, String val){
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(context);
		Editor edit = settings.edit();
		edit.putString(PREF_CHANNEL_VERSION, val);
		edit.commit();
	}
	
	/**
	 * @param context Application Context
	 * @return Channel Version
	 */
	public static String getChannelVersion(Context context){
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(context);
		// null is returned until a channel version has been saved.
		return settings.getString(PREF_CHANNEL_VERSION, null);
	}
	
	public static int getSubscriptionNotificationWhen(Context context)
	{
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		// -1 is returned until a value has been saved.
		return settings.getInt(PREF_SUBS_NOTIFICATION_WHEN, -1);
	}
	
	/**
	 * @param context Application Context
	 * @param val Subscription notification setting (-1 when not set)
	 */
	public static void setSubscriptionNotificationWhen(Context context, int val)
	{
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		Editor edit = settings.edit();
		edit.putInt(PREF_SUBS_NOTIFICATION_WHEN, val);
		edit.commit();
	}
	
	/**
	 * @param context Application Context
	 * @return Hash Map of epg change timestamps, or null if none is stored
	 * @throws IOException
	 * @throws ClassNotFoundException
	 */
	public static HashMap<String, Long> getEPGChangesMap(Context context) throws IOException, ClassNotFoundException
	{
		HashMap<String, Long> out = null;
		File file = context.getFileStreamPath(FILENAME_EPG_CHANGES_MAP);
		// No file yields null. A file written by setEPGChangesMap(context, null) also yields null,
		// because readObject returns the serialized null.
		if (file != null && file.exists())
		{
			FileInputStream fis = context.openFileInput(FILENAME_EPG_CHANGES_MAP);
			ObjectInputStream is = new ObjectInputStream(fis);
			// The cast is unchecked: key and value types are not verified here. A wrong type only
			// fails later, where an element is used.
			out = (HashMap<String, Long>) is.readObject();
			is.close();
		}
		return out;
	}
	
	/**
	 * Store map of epg changes into object file.
	 * 
	 * @param context Application Context
	 * @param data HashMap of epg change timestamps or null
	 */
	public static void setEPGChangesMap(Context context, HashMap<String, Long> data) throws IOException
	{
		// Unlike saveChannelList, null is serialized instead of deleting the file. Each call
		// replaces the entire map on disk.
		FileOutputStream fos = context.openFileOutput(FILENAME_EPG_CHANGES_MAP, Context.MODE_PRIVATE);
		ObjectOutputStream os = new ObjectOutputStream(fos);
		os.writeObject(data);
		os.close();
	}
	
	/**
	 * @param context Application Context
	 * @param date Key of the epg changes map
	 * @return long timestamp stored for the requested key otherwise -1.
	 * @throws IOException
	 * @throws ClassNotFoundException
	 */
	public static long getEPGTS(Context context, String date) throws IOException, ClassNotFoundException
	{
		long ts = -1;
		// The whole map is read from disk on every call, and any read failure propagates to the
		// caller.
		HashMap<String, Long> epgChangesMap = getEPGChangesMap(context);
		if (epgChangesMap != null)
		{
			Long tsLong = epgChangesMap.get(date);
			// A missing key gives -1, the same value as a missing map, so callers cannot tell the
			// two cases apart.
			ts = tsLong == null ? -1 : tsLong.longValue();
		}
		return ts;
	}
	
	
	public static int getProfileSelection(Context context)
	{
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		// The selection is stored as a string and parsed here; with nothing saved, "1" gives 1. A
		// stored value that is not an integer throws NumberFormatException.
		return Integer.parseInt(settings.getString(PREF_PROFILE_SELECTION, "1"));
	}
	
	
	/**
	 * @param appContext Application Context
	 * @return String The country code set in preferences.
	 */
	public static String getCountryCode(Context appContext){
        SharedPreferences settings = PreferenceManager
                .getDefaultSharedPreferences(appContext);
        // null is returned until a country code has been saved. The EPG country code below is
        // stored separately under its own key.
        return settings.getString(PREF_COUNTRY_CODE, null);
    }
    
    /**
     * @param appContext Application Context
     * @param countryCode Country Code
     */
    public static void setCountryCode(Context appContext, String countryCode) {
        SharedPreferences settings = PreferenceManager
                .getDefaultSharedPreferences(appContext);
        Editor edit = settings.edit();
        edit.putString(PREF_COUNTRY_CODE, countryCode);
        edit.commit();
    }
    
    /**
     * @param appContext Application Context
     * @return String The EPG country code set in preferences.
     */
    public static String getCountryCodeEPG(Context appContext){
        SharedPreferences settings = PreferenceManager
                .getDefaultSharedPreferences(appContext);
        return settings.getString(PREF_COUNTRY_CODE_EPG, null);
    }
    
    /**
     * @param appContext Application Context
     * @param countryCode Country Code for the epg
     */
    public static void setCountryCodeEPG(Context appContext, String countryCode) {
        SharedPreferences settings = PreferenceManager
                .getDefaultSharedPreferences(appContext);
        Editor edit = settings.edit();
        edit.putString(PREF_COUNTRY_CODE_EPG, countryCode);
        edit.commit();
    }
}
