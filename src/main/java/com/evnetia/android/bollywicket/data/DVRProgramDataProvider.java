/*
 * Serves a channel's program lists out of scheduled-recording data that is already loaded. It
 * hands them to the receiver synchronously, inside provideData, and fetches nothing; release has
 * nothing to free.
 */
package com.evnetia.android.bollywicket.data;

import com.evnetia.android.bollywicket.http.data.ChannelData;
import com.evnetia.android.bollywicket.http.data.ProgramData;
import com.evnetia.android.bollywicket.http.data.ScheduleRecordingsData;

import java.util.Vector;

public class DVRProgramDataProvider implements ProgramDataProvider {

	private ScheduleRecordingsData scheduleRecordingsData = null;
	private ProgramDataReceiver receiver = null;
	
	public DVRProgramDataProvider(ScheduleRecordingsData _srData) {
		scheduleRecordingsData = _srData;
	}
	
	public void provideData(String channelId, ProgramDataReceiver receiver) {
		this.receiver = receiver;
		// Each bulk entry whose channel id equals the requested one triggers its own receiveData
		// call, so duplicate entries give several calls and no match gives none.
		for(int i=0;i<scheduleRecordingsData.bulkProgramData.size();i++) {
			ChannelData data = scheduleRecordingsData.bulkProgramData.get(i).getChannelData();
			String requestedChannelId = data.getChannelId();
			
			if(requestedChannelId.equals(channelId)) {
				Vector<ProgramData> prgData = scheduleRecordingsData.bulkProgramData.get(i).getPrograms();
				this.receiver.receiveData(channelId, prgData);
			}
		}
	}

	public void release() {

	}
}
