package com.evnetia.android.bollywicket.util;

import android.content.Context;
import android.content.res.XmlResourceParser;

import com.evnetia.android.bollywicket.R;
import com.evnetia.sdk.Logger;

import java.io.IOException;
import java.util.Vector;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/* This class can be used to retrieve the country list. Use like this:
 * 
 * CountryList cList = CountryList.getInstance(context)
 * 
 */
public class CountryList {
	
	private static final String XML_ELEM_COUNTRY = "country";
	private static final String XML_ATTR_CODE = "code";
	
	public Vector<Country> countryVector = new Vector<Country>();
	
	private static CountryList countryList = null;
	
	// Returns the shared instance, parsing the country XML on first use
	public static CountryList getInstance(Context context) {
		if (countryList == null) {
			countryList = new CountryList();

			// If parsing fails partway, the error is only logged. The partly filled instance stays
			// cached and is never parsed again.
			try {
				countryList.parseCountryXml(context);
			} catch (Exception e) {
				Logger.log_exception(e);
			}
		}

		return countryList;
	}
	
	private void parseCountryXml(Context context)
			throws XmlPullParserException, IOException {
		Country country = null;
		
		XmlResourceParser xrp = context.getResources().getXml(R.xml.country_list);
		// Moves past the document start so the loop begins at the first element.
		xrp.next();
		int eventType = xrp.getEventType();
	
		// A country start tag creates an entry with its code attribute, the text sets its name,
		// and its end tag appends the entry.
		while (eventType != XmlPullParser.END_DOCUMENT) {
			if (eventType == XmlPullParser.START_TAG && xrp.getName().equalsIgnoreCase(XML_ELEM_COUNTRY)) {
				country = new Country();
				country.countryCode = xrp.getAttributeValue(null, XML_ATTR_CODE);
			} else if (eventType == XmlPullParser.TEXT) {
				country.countryName = xrp.getText();
			} else if (eventType == XmlPullParser.END_TAG && xrp.getName().equalsIgnoreCase(XML_ELEM_COUNTRY)) {
				countryVector.add(country);
			}
			eventType = xrp.next();
		}
	}
	
	public class Country {
		public String countryName;
		public String countryCode;
	}

}
