/*
 * Request and reply holder: a date string plus a payload whose shape depends on the command.
 */
package com.evnetia.android.bollywicket.epg.bulk;

public class BulkEPGData {

	public String date		= null;
	public Object data = null;
	
}
