/*
 * Serves as the base for a pool of worker threads sharing one request queue. The Vector
 * requestQueue is both the work list and the lock and wait/notify monitor. A subclass must assign
 * it before start, cancelAllRequests, stop or reInit, since each synchronizes on it. start builds
 * EPG_THREAD_COUNT workers through createDataFetcherThread. Workers claim queued requests with
 * getRequest.
 */
package com.evnetia.android.bollywicket.epg.bulk;

import com.evnetia.sdk.Logger;

import java.util.Vector;

public abstract class EPGBase 
{
	//Different query types.
	public static final int QUERYTYPE_INVALID = -1;
	/**
	 * Query type codes stored in EPGRequest.queryType and passed back through EPGCallback.
	 */
	public static final int QUERYTYPE_CURRENT_TIME = 0;
	public static final int QUERYTYPE_BULK_CHANNELS = 1;
	public static final int QUERYTYPE_CHECK_EPG_CHANGE = 2;
	public static final int QUERYTYPE_REFRESH_ACCESS_TOKEN = 3;
	
	//Number of threads that issue EPG requests to the server.
	protected int EPG_THREAD_COUNT = 3;
	//EPG requests request queue.
	protected Vector requestQueue = null;
	protected boolean running = false;
	protected DataFetcherThreadBase[] threadPool = null;
	protected EPGCallback callback = null;
	
	/**
	 * Cancel all requests that are in the request queue.
	 */
	public void cancelAllRequests()
	{
		// With an empty queue nothing is cleared and no worker's cancel flag is set.
		synchronized (requestQueue) 
		{
			if(requestQueue.size() > 0)
			{
				requestQueue.removeAllElements();
				// notify wakes only one waiting thread, unlike stop.
				requestQueue.notify();
				cancelCurrentRequest();
			}
		}
	}
	public void reInit()
	{
		synchronized (requestQueue) 
		{
			callback = null;
		}
	}
	
	public void stop()
	{
		// Cleared before the queue is emptied and every waiter is woken.
		running = false;		
		synchronized(requestQueue)
		{
			requestQueue.removeAllElements();
			requestQueue.notifyAll();
		}
		try
		{
			int index = 0;
			// Joins workers in index order and blocks until each ends; an interruption leaves
			// threadPool set.
			while((threadPool!=null) && (index<EPG_THREAD_COUNT)){
				threadPool[index].join();
				index++;
			}	
			threadPool = null;
		}
		catch (InterruptedException e) 
		{
			e.printStackTrace();
		}
		Logger.log_error("SHUTDOWN EPG processor.");
	}

	public void start()
	{
		// A second start while running only logs, so the pool is never duplicated.
		if (!running)
		{
			running = true;
			threadPool = new DataFetcherThreadBase[EPG_THREAD_COUNT];
			for(int index=0;index<EPG_THREAD_COUNT;index++)
			{
				threadPool[index] = createDataFetcherThread(index);
				threadPool[index].start();
			}
			Logger.log_warn("Start EPG processor.");
		}
		else
		{
			Logger.log_warn("EPG processor already running.");
		}
	}
	
	/**
	 * Cancel channels http processing. if any.
	 */
	protected void cancelCurrentRequest()
	{
		try
		{
			int index = 0;
			while((threadPool!=null) && (index<EPG_THREAD_COUNT))
			{
				threadPool[index].cancelCurrentRequest();
				index++;
			}
		}catch(Exception e)
		{
			Logger.log_exception(e);
		}
	}
	
	/**
	 * Exposes the queue so outside code can synchronize and wait on the same monitor.
	 */
	public Vector getLockObject()
	{
		return requestQueue;
	}
	
	public abstract DataFetcherThreadBase createDataFetcherThread(int index);

	protected abstract class DataFetcherThreadBase extends Thread
	{
		protected boolean requestCancelled = false;
		//Thread index.
		protected int index = -1;
		
		protected DataFetcherThreadBase(int index)
		{
			this.index = index;
		}
		/**
		 * Initiates the given http request.
		 * 
		 * @param request
		 * @throws Exception
		 */
		protected abstract Object processRequest(EPGRequest request) throws Exception;

		@Override
		public abstract void run();
		//Cancels the current request.
		protected void cancelCurrentRequest()
		{
			synchronized (requestQueue) 
			{
				try
				{
					// Set under the queue lock; the flag is only raised here, never reset.
					requestCancelled = true;
				}
				catch (Exception e) 
				{
					Logger.log_exception(e);
				}
			}
		}
		/**
		 * Get a request from the queue to process.
		 * @return
		 */
		public EPGRequest getRequest()
		{
			// Picks the first unclaimed request in queue order and marks it claimed; returns null
			// when empty or all claimed. Call it while holding the requestQueue lock, so two
			// workers cannot claim the same request.
			EPGRequest request = null;
			for(int index = 0 ; index < requestQueue.size() ; index++)
			{
				if(((EPGRequest)requestQueue.elementAt(index)).inProcess == false)
				{
					request = (EPGRequest)requestQueue.elementAt(index);
					request.inProcess = true;
					break;
				}
			}
			return request;
		}
	}
}
