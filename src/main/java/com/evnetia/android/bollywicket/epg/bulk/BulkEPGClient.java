package com.evnetia.android.bollywicket.epg.bulk;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.evnetia.sdk.Logger;

import java.util.Vector;

/**
 * Process-wide singleton that talks to BulkEPGService through Messengers. The no-arg Handler
 * constructor ties replies to the Looper of the thread that first calls startClient.
 */
public class BulkEPGClient extends Handler {

	private static BulkEPGClient instance = null;
	/**
	 * Shared flag object. getSearchList resets it and cancelCurrentSearch sets it.
	 */
	public class CancelSearch {public boolean cancel;}
	
	private CancelSearch cancelSearch = new CancelSearch();
	
	// Messageer for the activity.
	private Messenger mMessenger = null;
	
	// Server side messenger (Kept during the connect operation).
	private Messenger mService = null;
	
	// The connection you get after you bind the service.
	private ServiceConnection mConnection = null;
	
	// boolean for if you are bound to the current connection.
	private boolean mBound = false;
	
	// Requests waiting for the service connection.
	private Vector<Message> pendingRequests = new Vector<Message>();
	
	// The list of observers that replies from the service are dispatched to.
	Vector<BulkEPGObserver> observers = new Vector<BulkEPGObserver>();
	
	private BulkEPGClient() {
		// Assigning the messager is simple as is the command.
		mMessenger = new Messenger(this);
		
		// The connection object is the most complex
		mConnection = new ServiceConnection() {

			// Called after the client is bound.
			@Override
			public void onServiceConnected(ComponentName className, IBinder service) {
				
				// Assign a server side Messenger.
				mService = new Messenger(service);
				
				// Send a Start manager command.
				sendRequestToServer(BulkEPGObserver.COMMAND_TYPE_START_EPG_MANAGER, null);
				
				// Send the requests made before the connection arrived.
				flushPendingRequests();
			}

			// Called after the connection is broken.
			@Override
			public void onServiceDisconnected(ComponentName className) {
				
				// Destroy the mService ptr to indicate connection breakage.
				mService = null;
			}
		};
	}
	
	/**
	 * The callback function from the service side, dispatches the reply
	 * to every registered observer.
	 */
	@Override
	public void handleMessage (Message msg) {
		// Replies are not routed by requester: every observer sees every reply and must filter by
		// the status code.
		if(observers != null && observers.size() > 0) {
			for(int cb=0;cb<observers.size();cb++) {
				observers.elementAt(cb).onCompletion(msg.what, msg.obj);
			}
		} else {
			return;
		}
	}
	
	public void getStatusUpdate() {
		sendRequestToServer(BulkEPGObserver.COMMAND_TYPE_UPDATE_STATUS, null);
	}
	
	public void getChannelList(String date) {
		BulkEPGData epgData = new BulkEPGData();
		epgData.date = date;
		sendRequestToServer(BulkEPGObserver.COMMAND_TYPE_GET_CHANNEL_LIST, epgData);
	}
	
	public void getProgramList(String date, Vector sourceList) {
		BulkEPGData epgData = new BulkEPGData();
		epgData.date = date;
		epgData.data = sourceList;
		
		sendRequestToServer(BulkEPGObserver.COMMAND_TYPE_GET_PROGRAM_LIST, epgData);
	}
	
	/**
	 * The payload order is source list, start bound, end bound, with the bounds boxed as Long. The
	 * receiving side depends on this order.
	 */
	public void getProgramList(String date, Vector sourceList, long startTimeInMillis, long endTimeInMillis) {
		BulkEPGData epgData = new BulkEPGData();
		epgData.date = date;
		
		Vector v_data = new Vector();
		
		v_data.add(sourceList);
		v_data.add(startTimeInMillis);
		v_data.add(endTimeInMillis);
		
		epgData.data = v_data;
		
		sendRequestToServer(BulkEPGObserver.COMMAND_TYPE_GET_PROGRAM_LIST_WITH_BOUNDS, epgData);
	}
	
	public void getSearchList(String date, String searchString, int start, int offset) {
		BulkEPGData epgData = new BulkEPGData();
		epgData.date = date;
		cancelSearch.cancel = false;
		// The payload order is search string, start, offset.
		Vector v_data = new Vector();
		v_data.add(searchString);
		v_data.add(start);
		v_data.add(offset);
		epgData.data = v_data;
		sendRequestToServer(BulkEPGObserver.COMMAND_TYPE_SEARCH, epgData);
	}
	
	public void cancelCurrentSearch() {
		synchronized (cancelSearch) {
			cancelSearch.cancel = true;
		}
		
	}
	
	/**
	 * Requests made before onServiceConnected, after a disconnect, or whose send fails remotely
	 * are queued and sent once the connection arrives.
	 */
	private void sendRequestToServer(int request, Object data) {
		Message msg = Message.obtain(null, request);

		// Assign the reply mesener.
		msg.replyTo = mMessenger;
		msg.obj = data;
		
		if(mService == null) {
			pendingRequests.add(msg);
			return;
		}
		
		try {
            // Send the request to the service.
            mService.send(msg);
        } catch (RemoteException e) {
        	pendingRequests.add(msg);
        } catch (Exception e) {
        	//Do nothing here.
        	//Handle if need arises
        }
	}
	
	private void flushPendingRequests() {
		while(mService != null && pendingRequests.size() > 0) {
			Message msg = pendingRequests.remove(0);
			try {
				mService.send(msg);
			} catch (RemoteException e) {
				pendingRequests.add(0, msg);
				break;
			} catch (Exception e) {
				// Dropped as before.
			}
		}
	}
	
	/**
	 * The service is started before binding. Because bindService gets flags 0 and no auto-create,
	 * the bind relies on that start, and the service keeps running until stopClient. mBound is set
	 * when bindService is called, not when the connection arrives.
	 */
	public static BulkEPGClient startClient(Context context, BulkEPGObserver callback) {
		Intent intent = new Intent(context, BulkEPGService.class);
		
		context.startService(intent);
		
		if(instance == null) {
			instance = new BulkEPGClient();
		}
		
		if(callback != null) {
			instance.registerCallback(callback);
		}
		
		if(!instance.mBound) {
			
        	context.bindService(intent, instance.mConnection, 0);
        	instance.mBound = true;
		}
		
		return instance;
	}
	
	public static void stopClient(Context context) {
		stopClient(context, null);
	}
	
	/**
	 * Unbinds, drops every remaining observer, stops the service and clears the singleton, so the
	 * next startClient builds a fresh instance. A null callback only logs a warning.
	 */
	public static void stopClient(Context context, BulkEPGObserver callback) {
		if(instance != null) {
			if(instance.mBound) {
        		context.unbindService(instance.mConnection);
            	instance.mBound = false;
			}
			instance.unregisterCallback(callback);
			
			if(instance.observers.size() > 0) {
				Logger.log_error("At stopping time we have registered callback this is unlikely. FIXMEEEE");
			}
			instance.observers.removeAllElements();
		}
		
		Intent intent = new Intent(context, BulkEPGService.class);
		context.stopService(intent);
		instance = null;
	}
	
	/**
	 * Observers are compared by identity and duplicates are ignored, so each observer gets each
	 * reply once.
	 */
	public void registerCallback(BulkEPGObserver callback) {
		boolean found = false;
		for(int cb=0;cb<observers.size();cb++) {
			if(callback == observers.elementAt(cb)) {
				found = true;
				break;
			}
		}
		
		if(!found) {
			observers.addElement(callback);
		} else {
			// Issue warning in debugging, if a activity is registering for callback
			// twice. And of course his not the correct way to do
			Logger.log_warn("Already registered for callback why again. FIXMEEE");
		}
	}
	
	/**
	 * Removes only the first identical entry; an unknown callback only logs a warning.
	 */
	public void unregisterCallback(BulkEPGObserver callback) {
		int found=-1;
		for(int cb=0;cb<observers.size();cb++) {
			if(callback == observers.elementAt(cb)) {
				found = cb;
				break;
			}
		}
		
		if(found >= 0) {
			observers.remove(found);
		} else {
			// Issue warning in debugging, if a activity is unregisters and 
			// trying to unregister. And is not registered means, He is trying
			// something not correct.
			Logger.log_warn("Activity did not registered with us and trying to unregister. FIXMEEE");
		}
	}

	/**
	 * Null before startClient and after stopClient.
	 */
	public static BulkEPGClient getInstance() {
		return instance;
	}

}
