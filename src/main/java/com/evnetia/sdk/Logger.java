/*
 * Sends messages to Android logcat and, when setLogLevel enables it, also appends them to a file
 * with a timestamp and caller tag. Every level method goes through dumpLog. dumpLog skips messages
 * below the configured level, writes the file copy if file output is on, then logs to logcat under
 * a tag naming the calling class and method. All state is static and shared; setLogLevel must run
 * before file output is used, since it creates the File that dumpLog checks.
 */
package com.evnetia.sdk;

import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;

/** Logging to logcat and optionally to a file */
public class Logger {
	/**
	 * Compared with the Android priority constants, which rise from VERBOSE to ASSERT; messages
	 * with a lower priority are skipped.
	 */
	private static int logLevel = Log.INFO;
	private static boolean fileDump = false;
	private static SimpleDateFormat defaultFormat =  new SimpleDateFormat("dd/MM/yyyy HH:mm:ss:SSS");
	private static String filePath = null;
	private static File fileDes;
	/**
	 * Once the file passes this size it is deleted before the next write, so appending starts over
	 * in a new file.
	 */
	private static final int LOG_FILE_SIZE_MAX = 10*1024*1024;// 10MB

	static String getTag() {
		StackTraceElement stacks[] = new Throwable().fillInStackTrace().getStackTrace();
		// Index 3 skips getTag, dumpLog and the public log method, so the tag names whoever called
		// log_error, log_info and the others. A direct call to dumpLog would name its caller's
		// caller instead.
		StackTraceElement stackElement = stacks[3];
		String className = stackElement.getClassName();
		className = className.substring(className.lastIndexOf(".")+1);
		return new StringBuilder().append(className).append(".").append(stackElement.getMethodName()).toString();
	}    
	static boolean dumpLog(String msg, int level)
	{
		boolean retValue = true;
		FileOutputStream fstream = null;
		// The thread name and id are prefixed here, so both the file and the logcat copy carry
		// them.
		msg = new StringBuilder().append(Thread.currentThread().getName()).append("-").append(Thread.currentThread().getId()).append(" :: ").append(msg).toString();
		
		if (level <  logLevel)
		{
			return retValue;
		}

		if (fileDump)
		{
			try 
			{
				if (fileDes.exists() && fileDes.length() > LOG_FILE_SIZE_MAX)
				{
					Log.i("Logger", "Log file size exceeds the 1 MB limit so flushing");
					fileDes.delete();
				}
				
				fstream = new FileOutputStream(filePath, true);
				
				String fileMsg = new StringBuilder().append(defaultFormat.format( System.currentTimeMillis()) ).append(" :: ").append(getTag())
						.append(" --> ").append(msg).append(System.getProperty("line.separator")).toString();

				fstream.write(fileMsg.getBytes() );
				fstream.flush();
				// Returns false only when the message reached the file; skipped messages and
				// failed writes keep true, which log_exception uses to choose where the stack
				// trace goes.
				retValue = false;
				
			} catch (Exception e)
			{
			} finally {
				try {
					if (fstream != null)
					{
						fstream.close();
					}
				} catch (Exception e)
				{
				}
			}
		}
		
		// Logcat output happens whether or not the file write worked; a level not listed here is
		// not sent to logcat.
		switch(level)
		{
		case 	Log.DEBUG:
			Log.d(Logger.getTag(), msg);
			break;
			
		case 	Log.INFO:
			Log.i(Logger.getTag(), msg);
			break;
			
		case 	Log.WARN:
			Log.w(Logger.getTag(), msg);
			break;
			
		case 	Log.ERROR:
			Log.e(Logger.getTag(), msg);
			break;
		// ASSERT messages go to logcat at error priority.
		case 	Log.ASSERT:
			Log.e(Logger.getTag(), msg);
			break;
		case 	Log.VERBOSE:
			Log.v(Logger.getTag(), msg);
			break;
			
		default:
			break;
		}

		return retValue;
	}
	
	/** This method enables log level . 
	 * By default logging will be at INFO  level.
	 * @param minLogLevel : Log level 
	 * @param logToFile : When true logs are generated in a file
	 * @param path is a String, i.e. the FileName with the full path
	 * */
	public static void setLogLevel(int minLogLevel, boolean logToFile, String path)
	{
		Log.e("Logger","LOG LEVEL set is called with level = " + minLogLevel + " dump = " + logToFile + " File name  = " + path);
		logLevel = minLogLevel;
		fileDump = logToFile;
		filePath = path;
		if (fileDump)
		{
		    
			// The File is created only when file output is requested; dumpLog reads it only while
			// fileDump is true.
			fileDes = new File(filePath);
		
		}
		
	}
	public static void log_panic_perror(String msg) {
	    dumpLog(msg, Log.ASSERT);
	}
	
	public static void log_error(String msg) {
	    dumpLog(msg, Log.ERROR);
	}
	
	public static void log_exception(Exception e) 
	{
		boolean fallThrough = true;
		
		// With file output on, the stack trace is appended to the file unless writing the message
		// failed or the file cannot be opened. Without file output, it goes to standard error.
		if (fileDump)
		{
			fallThrough = false;
		}
		
		if ((e != null) && (e.getMessage() != null))
		{
			fallThrough = dumpLog(e.getMessage(),Log.ERROR);
		}
		
		if (fallThrough)
		{
			e.printStackTrace();
		}
		else
		{

			PrintStream eStream = null;
			
			try 
			{
				eStream = new PrintStream( new FileOutputStream(filePath, true));
				e.printStackTrace(eStream);
			
			} catch (FileNotFoundException exception)
			{
				fallThrough = true;
			}  finally {
				if (eStream != null)
				{
					eStream.close();
				}
			}
			
			if (fallThrough)
			{
				e.printStackTrace();	
			}
		}
	}
	
    public static void log_debug(String msg) {
        dumpLog(msg, Log.DEBUG);
    }
    
    public static void log_verbose(String msg) {
        dumpLog(msg, Log.VERBOSE);
    }
    
    public static void log_info(String msg)
    {
        dumpLog(msg, Log.INFO);
    }
    
    public static void log_warn(String msg){
        dumpLog(msg, Log.WARN);
    }
    
    public static void log_assert(boolean predicate,String msg)
    {
        // Logs only when the predicate is false.
        if (!predicate)
        {
            dumpLog(msg, Log.ASSERT);
        }
    }
    
    public static void log(String msg) {
        dumpLog(msg, Log.INFO);
    }
	
	public static void specialLog(String string) {
		dumpLog(string, Log.ERROR);
	}
}
