/*
 * Keeps a list of favorite channel entries in one XML file, fav.xml, inside the folder given to
 * the constructor. Every read and change goes through that file rather than an in-memory copy.
 * getFavorites creates an empty Favourites document when the file is absent, parses each Item
 * element into a FavoriteItem and sorts the result by the current sortBy mode. addFavorite and
 * removeFavorite read the whole list, change it and pass it to setFavorites, which rewrites the
 * file from scratch.
 */
package com.evnetia.android.bollywicket.view.adapter;

import android.util.Xml;

import com.evnetia.android.bollywicket.http.HDefines;
import com.evnetia.sdk.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

public class FavoritesManager {

	public static final String FAVORITES_VERSION = "1.0";
	public static final String IMAGE_RESOURCE_SUFFIX = "_h4_aa";
	public static final String IMAGE_RESOURCE_PREFIX = "s";	
	
	private static final String ATTRIBUTE_ITEM_LOGO_PATH = "LogoPath";
	private static final String ATTRIBUTE_ITEM_SOURCE_NAME = "SourceName";
	private static final String ATTRIBUTE_ITEM_SOURCE_ID = "SourceID";
	private static final String ATTRIBUTE_ITEM_PROGRAM_SERVICE_ID = "ProgramServiceID";
	private static final String ATTRIBUTE_ITEM_CHANNEL_NUMBERS = "ChannelNumbers";
	private static final String ATTRIBUTE_ITEM_GENRE = "Genre";
	private static final String ATTRIBUTE_ITEM_CALL_LETTER = "CallLetter";
	private static final String ATTRIBUTE_ITEM_REGION_CODE = "RegionCode";
	

	
	private static final String TAG_FAVORIUTES = "Favourites";
	private static final String TAG_ITEM = "Item";
	
	private static final String FILE_NAME_DEVICE_INPUT_SEPARATOR = "_";
	private static final String FILE_EXTENSION_XML = ".xml";

	/**
	 * Plain mutable record for one favorite; programServiceId is the key that removal and lookup
	 * match on. regionCode starts as an empty string, but getFavorites overwrites it with the
	 * attribute value, which is null when the attribute is absent.
	 */
	public class FavoriteItem {
	    public String chanelNumbers = null;
		public String programServiceId = null;
		public String sourceId = null;
		public String sourceName = null;
		public String logoPath = null;
		public String genre = null;
		public String callLetter = null;
		public String regionCode = "";
	};
	
	private String folderPath = null;
	
	/**
	 * Sets the order getFavorites returns; any value other than SORT_BY_NAME or SORT_BY_NUMBER
	 * leaves the list in file order.
	 */
	private int sortBy = HDefines.SORT_BY_NAME;
	
	public FavoritesManager(String folderPath) {
		this.folderPath = folderPath;
	}
	
	public void setSortBy(int sortBy) {
		this.sortBy = sortBy;
	}
	
	/**
	 * Appends without checking for an existing entry with the same programServiceId, so the same
	 * service can be stored twice unless the caller checks doesFavoriteExist first. The new item's
	 * position in later reads is set by the sort, not by insertion order.
	 */
	public boolean addFavorite(FavoriteItem item) {
		Vector VecFavorites = getFavorites();
		VecFavorites.addElement(item);
		return setFavorites(VecFavorites);
	}
	
	/**
	 * Removes only the first entry whose programServiceId matches, then rewrites the file even
	 * when nothing matched. The break also stops the loop before it indexes past the shortened
	 * vector, because favoritesLength still holds the old size.
	 */
	public boolean removeFavorite(String programServiceId) {
		Vector VecFavorites = getFavorites();
		for(int i = 0, favoritesLength = VecFavorites.size(); i < favoritesLength; i++) {
			FavoriteItem serviceItem = (FavoriteItem)VecFavorites.elementAt(i);
			if(programServiceId.equals(serviceItem.programServiceId)) {
				VecFavorites.removeElementAt(i);
				break;
			}
		}
		return setFavorites(VecFavorites);
	}
	
	public boolean removeFavorite(FavoriteItem item) {
        return removeFavorite(item.programServiceId);
	}
	
	/**
	 * Deletes the favorites file when present and reports true; the next getFavorites call
	 * recreates it as an empty document.
	 */
	public boolean removeAllFavorites(String deviceId, int inputTypeId) {
		File favoriteFile = new File(_getFilePath());
		if(favoriteFile.exists()) {
			favoriteFile.delete();
		}
		return true;
	}
	
	public void removeAllFavorites() {
		removeAllFavorites(null, 0);
	}
	
	/**
	 * Linear scan on programServiceId over a list that is parsed afresh from the file on each
	 * call.
	 */
	public boolean doesFavoriteExist(String deviceId, int inputTypeId, String program_servicefield_id) {
		boolean favoriteExist = false;
		
		Vector VecFavorites = getFavorites();


		for(int i = 0, favoritesLength = VecFavorites.size(); i < favoritesLength; i++) {
			FavoriteItem serviceItem = (FavoriteItem)VecFavorites.elementAt(i);
			if(program_servicefield_id.equals(serviceItem.programServiceId)) {
				favoriteExist = true;
				break;
			}
		}
		
		return favoriteExist;
	}
	
	public boolean doesFavoriteExist(String deviceId, int inputTypeId, FavoriteItem item) {
        return doesFavoriteExist(deviceId, inputTypeId, item.programServiceId);
	}
	
	/**
	 * Sorts in place; Collections.sort is stable, so entries that compare equal keep their file
	 * order.
	 */
	private void sortFavorites(Vector<FavoriteItem> VecFavorites) {
        switch(sortBy) {
            case HDefines.SORT_BY_NAME: // Sort by source name.
                Collections.sort(VecFavorites, new Comparator<FavoriteItem>() {
                    public int compare(FavoriteItem favorite1, FavoriteItem favorite2) {
                        // Case-insensitive, so "abc" and "ABC" compare equal and keep their
                        // relative order.
                        return favorite1.sourceName.compareToIgnoreCase(favorite2.sourceName);
                    }
                });
                break;
            case HDefines.SORT_BY_NUMBER: // Sort by numeric source id.
                Collections.sort(VecFavorites, new Comparator<FavoriteItem>() {
                    public int compare(FavoriteItem favorite1, FavoriteItem favorite2) {
                        // Compares as numbers, not text: sourceIds "12" and "3" give 12 - 3 = 9,
                        // so "3" sorts before "12", whereas string order would put "12" first.
                        return Integer.parseInt(favorite1.sourceId) - Integer.parseInt(favorite2.sourceId);
                    }
                });
                break;
        }
	}
	
	public Vector getFavorites() {
		Vector<FavoriteItem> VecFavorites = new Vector();
		XmlPullParser parser = Xml.newPullParser();
		File favoriteFile = new File(_getFilePath());
		// Gives the parser a file to open; a newly written file holds an empty Favourites element,
		// which yields an empty list.
		_createFavoriteFileIfRequired(favoriteFile);
		InputStream inputStream = null;
		try {
			inputStream = new FileInputStream(favoriteFile);
			parser.setInput(inputStream, null);
		    int event = parser.getEventType();
		    // Walks every parser event; only START_TAG events named Item produce entries, so the
		    // Favourites root and any other tags are skipped.
		    while (event != XmlPullParser.END_DOCUMENT) {
		    	String tagName = null; 
		    	switch (event){
		    		case XmlPullParser.START_TAG:
		    			tagName = parser.getName();
		    			if(tagName.equals(TAG_ITEM)) {
		    				FavoriteItem serviceItem = new FavoriteItem();
		    				// getAttributeValue returns null for an attribute that is absent, so
		    				// any field not written to the file reads back as null.
		    				serviceItem.chanelNumbers = parser.getAttributeValue(null, ATTRIBUTE_ITEM_CHANNEL_NUMBERS);
		    				serviceItem.programServiceId = parser.getAttributeValue(null, ATTRIBUTE_ITEM_PROGRAM_SERVICE_ID);
		    				serviceItem.sourceId = parser.getAttributeValue(null, ATTRIBUTE_ITEM_SOURCE_ID);
		    				serviceItem.sourceName = parser.getAttributeValue(null, ATTRIBUTE_ITEM_SOURCE_NAME);
		    				serviceItem.logoPath = parser.getAttributeValue(null, ATTRIBUTE_ITEM_LOGO_PATH);
		    				serviceItem.genre = parser.getAttributeValue(null, ATTRIBUTE_ITEM_GENRE);
		    				serviceItem.callLetter = parser.getAttributeValue(null, ATTRIBUTE_ITEM_CALL_LETTER);
		    				serviceItem.regionCode = parser.getAttributeValue(null, ATTRIBUTE_ITEM_REGION_CODE);
		    				VecFavorites.addElement(serviceItem);
		    			}
		    			break;
		    	}
		    	event = parser.next();
		    }
		} catch (Exception e) {
			Logger.log_exception(e);
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
                    Logger.log_exception(e);
				}
			}
		}
		
		sortFavorites(VecFavorites);
		return VecFavorites;
	}
	
	/**
	 * Replaces the file's whole contents with the given list in its current order. Each Item gets
	 * the service id, source id, source name, logo path and genre attributes.
	 */
	public boolean setFavorites(Vector<FavoriteItem> mVecFavorites) {
		
		boolean isSuccessful;
		File favoriteFile = new File(_getFilePath());
		XmlSerializer serializer = Xml.newSerializer();
		OutputStream outputStream = null;
		try {
			// Opening the FileOutputStream truncates the file, so an exception later in the loop
			// leaves a partial document behind and the method returns false.
			outputStream = new FileOutputStream(favoriteFile);
			serializer.setOutput(outputStream, null);
			serializer.startDocument("UTF-8", true);
			serializer.startTag(null, TAG_FAVORIUTES);
			for(int i = 0, favoritesLength = mVecFavorites.size(); i < favoritesLength; i++) {
				FavoriteItem serviceItem = mVecFavorites.elementAt(i);
				serializer.startTag(null, TAG_ITEM);
				_writeAttribute(serializer, ATTRIBUTE_ITEM_PROGRAM_SERVICE_ID, serviceItem.programServiceId);
				_writeAttribute(serializer, ATTRIBUTE_ITEM_SOURCE_ID, serviceItem.sourceId);
				_writeAttribute(serializer, ATTRIBUTE_ITEM_SOURCE_NAME, serviceItem.sourceName);
				_writeAttribute(serializer, ATTRIBUTE_ITEM_LOGO_PATH, serviceItem.logoPath);
				_writeAttribute(serializer, ATTRIBUTE_ITEM_GENRE, serviceItem.genre);
				serializer.endTag(null, TAG_ITEM);
			}
			serializer.endTag(null, TAG_FAVORIUTES);
			serializer.endDocument();
			// Pushes buffered serializer output into the stream before the finally block closes
			// it.
			serializer.flush();
			isSuccessful = true;
		} catch (Exception e) {
			Logger.log_exception(e);
			isSuccessful = false;
		} finally {
			if (outputStream != null) {
				try {
					outputStream.close();
				} catch (IOException e) {
					Logger.log_exception(e);
				}
			}
		}
		
		return isSuccessful;
	}

	/**
	 * Writes the attribute only when value is non-null; a missing attribute reads back as null.
	 */
	private static void _writeAttribute(XmlSerializer serializer, String name, String value) throws IOException {
		if(value != null) {
			serializer.attribute(null, name, value);
		}
	}

	/**
	 * Every method uses this one path, built as folderPath + separator + "fav.xml"; for example,
	 * "dir" gives "dir/fav.xml" where the separator is '/'.
	 */
	private String _getFilePath() {

		return this.folderPath + File.separator + "fav" + FILE_EXTENSION_XML;
	}
	
	/**
	 * Writes an empty Favourites document only when the file does not exist, and returns false if
	 * that write throws. After such a failure, getFavorites logs the parse error and returns an
	 * empty list.
	 */
	private boolean _createFavoriteFileIfRequired(File favoriteFile) {
		
		boolean isSuccessful = true;
		
		if(!favoriteFile.exists()) {
			XmlSerializer serializer = Xml.newSerializer();
			OutputStream outputStream = null;
			try {
				outputStream = new FileOutputStream(favoriteFile);
				serializer.setOutput(outputStream, null);
				serializer.startDocument("UTF-8", true);
				serializer.startTag(null, TAG_FAVORIUTES);
				serializer.endTag(null, TAG_FAVORIUTES);
				serializer.endDocument();
				serializer.flush();
			} catch (Exception e) {
                Logger.log_exception(e);
				isSuccessful = false;
			} finally {
				if (outputStream != null) {
					try {
						outputStream.close();
					} catch (IOException e) {
						Logger.log_exception(e);
					}
				}
			}
		}
		
		return isSuccessful;
	}
}
