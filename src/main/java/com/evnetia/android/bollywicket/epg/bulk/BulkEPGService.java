/*
 * Runs as a bound Android service whose requests are handled one at a time on a private
 * HandlerThread, reached through a Messenger. Each client message is dispatched by its what code
 * to a BulkEPGManager. The result goes back to the message's replyTo under the same what code.
 * Download progress reported by the manager is reposted onto the same handler as an update-status
 * message. Search results arriving through searchResult are sent straight to the client. The start
 * command must arrive before list, search or channel commands, since epgManager stays null until
 * then.
 */
package com.evnetia.android.bollywicket.epg.bulk;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.evnetia.sdk.Logger;

import java.util.Vector;

public class BulkEPGService extends Service implements BulkEPGManager.BulkEPGUpdateStatus, BulkEPGManager.SearchResult 
{
	private BulkEPGManager epgManager = null;
	private HandlerThread thread = null;
	private volatile ServiceHandler mServiceHandler;
	private Messenger serviceMessenger = null;
	private Messenger clientMessenger = null;
	/**
	 * Holds a start date whose data is a nested BulkEPGData: the current date plus a Boolean
	 * in-progress flag.
	 */
	private BulkEPGData progressUpdate = null;
	
	@Override
	public void onCreate() 
	{
		Logger.log("Starting Bulk EPG Service.....");
		// Initial status: no dates and the flag set to true, until the first downloadCompleted
		// replaces it.
		BulkEPGData data = new BulkEPGData();
		data.date = null;
		data.data = new Boolean(true);
		progressUpdate = new BulkEPGData();
		progressUpdate.data = data;
		thread = new HandlerThread("Bulk EPG Service");
		thread.start();
		mServiceLooper = thread.getLooper();
		mServiceHandler = new ServiceHandler(mServiceLooper);
		serviceMessenger = new Messenger(mServiceHandler);
		Logger.log("Started Bulk EPG Service.....");
	}
	@Override
	public IBinder onBind(Intent intent) 
	{
		return serviceMessenger.getBinder();
	}
	@Override
	public void onDestroy() 
	{
		// The looper is stopped before the join, otherwise join would block forever on the looping
		// thread.
		mServiceLooper.quit();
		if(thread != null)
		{
			try {
				thread.join();
				Logger.log_error("Joined with BulkEPG service thread");
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		clientMessenger = null;
		if(epgManager != null)
			epgManager.stopManager();
		Logger.log("Stopped Bulk EPG Service.....");
	}
	
	// Handles client requests on the service's HandlerThread.
	private final class ServiceHandler extends Handler 
	{
	    public ServiceHandler(Looper looper) 
	    {
	      super(looper);
	    }
	    @Override
	    public void handleMessage(Message msg) 
	    {
	    	// Each message replaces the reply target, so replies, including later asynchronous
	    	// ones, go to the most recent sender; a null replyTo suppresses replies.
	    	clientMessenger = msg.replyTo;
	    	Object o = null;
	    	switch (msg.what)
	    	{
	    	case BulkEPGObserver.COMMAND_TYPE_GET_PROGRAM_LIST: // get program list
	    		BulkEPGData data = (BulkEPGData) msg.obj;
	    		o = null;
	    		if(data != null)
	    		{
	    			Logger.log("Get Prg List " + data.date);
	    			o = epgManager.getProgramList(data.date, (Vector)data.data, -1L, -1L);
	    		}
	    		// The result replaces the request's data, so the reply carries the requested date
	    		// alongside the programs; a null request is answered with null.
	    		if(data != null)
	    			data.data = o;
	    		o = data;
	    		break;
		    case BulkEPGObserver.COMMAND_TYPE_START_EPG_MANAGER: // start
		    	epgManager = new BulkEPGManager();
		    	epgManager.startManager(BulkEPGService.this, getApplicationContext());
		    	break;
		    case BulkEPGObserver.COMMAND_TYPE_STOP_EPG_MANAGER: // stop
		    	epgManager.stopManager();
		    	break;
		    case BulkEPGObserver.COMMAND_TYPE_UPDATE_STATUS: // is update in progress
	    		o = progressUpdate;
	    		break;
	    	case BulkEPGObserver.COMMAND_TYPE_SEARCH: // search
	    		BulkEPGData searchdata = (BulkEPGData) msg.obj;
	    		String startDate = searchdata.date;
	    		// Search payload is a Vector of search string, start Integer and offset Integer,
	    		// in that order.
	    		String searchString = (String) (((Vector)searchdata.data).elementAt(0));
	    		int start = (Integer) (((Vector)searchdata.data).elementAt(1));
	    		int offset = (Integer) (((Vector)searchdata.data).elementAt(2));
	    		// The return value is replied at once, and any result delivered through
	    		// searchResult is sent as a further search reply.
	    		o = epgManager.searchPrograms(startDate, searchString, BulkEPGService.this, start, offset);
	    		break;
	    	case BulkEPGObserver.COMMAND_TYPE_GET_PROGRAM_LIST_WITH_BOUNDS: // programs of given channels within a time range
	    		BulkEPGData bdata = (BulkEPGData) msg.obj;
	    		o = null;
	    		if(bdata != null)
	    		{
	    			// Payload is a Vector of channel id Vector, after-time Long and before-time
	    			// Long.
	    			Vector<Object> params = (Vector<Object>)bdata.data;
	    			Vector<String> channelIds = (Vector<String>) params.elementAt(0);
	    			long afterTime = (Long) params.elementAt(1);
	    			long beforeTime = (Long) params.elementAt(2);
	    			o = epgManager.getProgramList(bdata.date, channelIds, afterTime, beforeTime);
	    		}
	    		if(bdata != null)
	    			bdata.data = o;
	    		o = bdata;
	    		break;
	    	case BulkEPGObserver.COMMAND_TYPE_GET_CHANNEL_LIST: // get channel list
	    		BulkEPGData chdata  = (BulkEPGData) msg.obj;
	    		o = epgManager.getChannelList(chdata.date);
	    		break;
	    	}
	    	// Every message gets a reply, with null for start, stop and unmatched codes.
	    	sendReplyToClient(msg.what, o);
	    }
	  };
	private volatile Looper mServiceLooper;
	/**
	 * Send failures, such as a dead client process, are only logged and the reply is dropped.
	 */
	private void sendReplyToClient(int messageType, Object data)
	{
		if(clientMessenger != null)
		{
    		try 
    		{
    			Message newMsg = mServiceHandler.obtainMessage(messageType, data);
				clientMessenger.send(newMsg);
			} catch (Exception e) {
	    		e.printStackTrace();
	    		Logger.log_error("Probably remote client is killed");
			}
		}
	}
	/**
	 * Posted through the handler so the status reply is sent from the service thread with the
	 * current client as replyTo.
	 */
	@Override
	public void downloadCompleted(String startDate, String currentDate, boolean updateInProgress, Object exception) 
	{
		BulkEPGData data = new BulkEPGData();
		data.date = currentDate;
		data.data = new Boolean(updateInProgress);
		progressUpdate = new BulkEPGData();
		progressUpdate.date = startDate;
		progressUpdate.data = data;
		Message updMsg = mServiceHandler.obtainMessage(BulkEPGObserver.COMMAND_TYPE_UPDATE_STATUS, 
				progressUpdate);
		updMsg.replyTo = clientMessenger;
		mServiceHandler.sendMessage(updMsg);
	}
	@Override
	public void searchResult(String startDate, Vector<BulkEPGData> bc) {
		// Sent from the calling thread, bypassing the handler queue.
		sendReplyToClient(BulkEPGObserver.COMMAND_TYPE_SEARCH, bc);
	}
}
