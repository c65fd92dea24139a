/*
 * Fetches a channel's programs for the previous and the current server day from the bulk EPG
 * service and hands the merged list to a receiver once both replies have arrived. The constructor
 * reuses or starts the shared client and registers as an observer. provideData sends two bounded
 * program-list requests and records their dates, and onCompletion, which the client calls for
 * every reply, gathers results until the date list is empty. release unregisters and drops the
 * client, after which provideData returns at once.
 */
package com.evnetia.android.bollywicket.data;

import android.app.Activity;

import com.evnetia.android.bollywicket.epg.bulk.BulkEPGClient;
import com.evnetia.android.bollywicket.epg.bulk.BulkEPGData;
import com.evnetia.android.bollywicket.epg.bulk.BulkEPGManager;
import com.evnetia.android.bollywicket.epg.bulk.BulkEPGObserver;
import com.evnetia.android.bollywicket.http.data.BulkEPGProgramData;
import com.evnetia.android.bollywicket.http.data.ProgramData;
import com.evnetia.android.bollywicket.util.DateUtils;
import com.evnetia.sdk.Logger;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Vector;

public class EPGProgramDataProvider implements Serializable, ProgramDataProvider, BulkEPGObserver {

	private BulkEPGClient epgClient = null;
	private Vector<String> programDates = new Vector<String>();
	private Vector<ProgramData> prgList = new Vector<ProgramData>();
	private Activity baseActivity;
	private ProgramDataReceiver receiver = null;
	
	public EPGProgramDataProvider(Activity act) {
		baseActivity = act;
		if(epgClient == null) {
			epgClient = BulkEPGClient.getInstance();

			if(epgClient == null) {
				epgClient = BulkEPGClient.startClient(baseActivity.getApplicationContext(), null);
			}
			epgClient.registerCallback(this);
		}
	}
	
	public void provideData(String channelId, ProgramDataReceiver receiver) {
		if(epgClient == null || receiver == null) {
			return;
		}
		this.receiver = receiver;
		Vector<String> sourceIds = new Vector<String>();
		sourceIds.add(channelId);
		SimpleDateFormat sdf = new SimpleDateFormat(BulkEPGManager.EPGDB_DATE_FORMAT);

		// 24*3600*1000 is 86,400,000 ms, one day back; the bound passed beside it is that same
		// instant in seconds, and -1 fills the other bound.
		String prvDay = sdf.format(DateUtils.currentServerTimeInMillis() - 24*3600*1000);
		epgClient.getProgramList(prvDay, sourceIds, (DateUtils.currentServerTimeInMillis()/1000) - 24*3600, -1);
		programDates.add(prvDay);
		
		String currentDay = sdf.format(DateUtils.currentServerTimeInMillis());
		epgClient.getProgramList(currentDay, sourceIds, -1, (DateUtils.currentServerTimeInMillis()/1000));
		programDates.add(currentDay);
		
	}

	public void release() {
		if(epgClient != null) {
			epgClient.unregisterCallback(this);
		}
		epgClient = null;
		baseActivity = null;
	}
	
	public void onCompletion(int command, Object data) {

		switch(command) {

			case BulkEPGObserver.COMMAND_TYPE_GET_PROGRAM_LIST: 
			case BulkEPGObserver.COMMAND_TYPE_GET_PROGRAM_LIST_WITH_BOUNDS:
				if(data != null) {
					try {
						BulkEPGData prgData = ((BulkEPGData)data);
						Vector<BulkEPGProgramData> bc = (Vector<BulkEPGProgramData>)prgData.data;
						
						// With both dates pending, the first reply replaces any earlier list; the
						// second, seen when one date remains, appends its programs, delivers the
						// whole list and clears the receiver so later replies are not delivered.
						if(programDates.size() > 1) {
							prgList.clear();
							prgList.addAll(bc.get(0).getPrograms());
							programDates.remove(prgData.date);
						} else if(programDates.size() > 0) {
							prgList.addAll(bc.get(0).getPrograms());
							programDates.remove(prgData.date);
							if(receiver != null) {
								receiver.receiveData(bc.get(0).getChannelData().getChannelId(), prgList);
								receiver = null;
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					Logger.log("Data is not yet available....");
				}
				
				break;
		}
	}
}
