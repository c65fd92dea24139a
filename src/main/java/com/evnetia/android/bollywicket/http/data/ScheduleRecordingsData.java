/*
 * Collects scheduled recordings as per-channel, per-date program bundles, with a logo base path
 * and integer fields count, more and delete24.
 */
package com.evnetia.android.bollywicket.http.data;

import java.io.Serializable;
import java.util.Vector;

public class ScheduleRecordingsData implements Serializable{
	
	public Vector<BulkEPGProgramData>	bulkProgramData;
	public String						logoBasePath;
	
	public int 	count;
	public int	more;
	public int 	delete24;
	
	public ScheduleRecordingsData (){
		bulkProgramData 	= new Vector<BulkEPGProgramData>();
	}
}
