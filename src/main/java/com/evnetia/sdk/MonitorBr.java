/*
 * Measures data throughput. Callers add byte counts through updateBitrate, and once more than
 * TIME_GRANULARITY ms have passed, getBitrate or printBitrate turn the bytes gathered since the
 * last tick into a rate and start a new window. The two-argument update also compares, at each
 * such interval, the rate implied by the supplied timestamps with the rate over wall-clock time,
 * and logs the difference. openBitrate and closeBitrate reset the counters.
 */
package com.evnetia.sdk;

/********************************************************************************
 * FUNCTION        MonitorBr  Class Implementation
 *
 * DESCRIPTION   Monitoring Bitrate class	
 *
 *******************************************************************************/
public class MonitorBr 
{
	public static final int BITRATE_PRINT_COUNT = 10;
    public static final int TIME_GRANULARITY = 3000; 

    public int   print_count = 0;

    public long  data_size       = 0;
    public long  last_tick       = 0;
    public double bitrate         = 0.0;
    public long  startingTimestamp = 0;
    public long  encoded_size    = 0;
    public long  real_size       = 0;
    public long  startingSystemTime = 0;

    /**
     * This Function will reset the monitor bit rate counters
     */
	public void openBitrate() 
	{
		print_count = 0;
		data_size = 0;
		last_tick = 0;
		startingTimestamp = 0;
		encoded_size = 0;
		real_size = 0;
		startingSystemTime = 0;
	}

	/**
	 * This Function will return the bit rate, recalculated at most every TIME_GRANULARITY ms
	 * 
	 * @return Calculated bitrate
	 */
	public double getBitrate() 
	{
		long cur_time = System.currentTimeMillis();
		long diff = cur_time - last_tick;
		if (diff > TIME_GRANULARITY) 
		{
			// Bits per millisecond, using whole-number division: 600000 bytes over 4000 ms gives
			// 4800000 / 4000 = 1200. Because last_tick starts at 0, the first call divides by the
			// full clock value and simply opens the first window. Between windows, the previous
			// value is returned.
			bitrate = (this.data_size * 8) / diff;
			data_size = 0;
			last_tick = cur_time;
		}
		return bitrate;
	}

    /**
     * This function will calculate and print the bit rate in every TIME_GRANULARITY
     */
	public void printBitrate() 
	{
		long cur_time = System.currentTimeMillis();
		long diff = cur_time - last_tick;
		if (diff > TIME_GRANULARITY) 
		{
			// Same calculation as getBitrate, but only logged; both share last_tick and data_size,
			// so calling both splits the windows between them.
			double bitrate = (this.data_size * 8) / diff;
			data_size = 0;
			last_tick = cur_time;

			Logger.log_error("Current bitrate = " + bitrate);
		}
	}
	
	public void updateBitrate(int data_length) 
	{
    	
        this.data_size += data_length;
        
    }
    
    public void updateBitrate(int data_length, long timestamp) 
	{
    	this.data_size += data_length;
    	
    	// The first call after a reset records both the stream timestamp and the wall clock as the
    	// start of the comparison window.
    	if (startingSystemTime == 0)
    	{
    		startingTimestamp = timestamp;
    		startingSystemTime = System.currentTimeMillis();
    	}
    	
    	long currentTime = System.currentTimeMillis();
    	long diffSystem = currentTime - startingSystemTime;
		
		if ( diffSystem > TIME_GRANULARITY )
		{
			long diff = timestamp - startingTimestamp;
			// The same byte count is divided by the timestamp difference here and by the elapsed
			// milliseconds below.
			double encodedRate = (encoded_size * 8.0) / diff;

			double realrate    = (real_size * 8.0) / (diffSystem);
			
			Logger.log_error("Difference Encoded - real = " + (encodedRate - realrate) );
			
			encoded_size = 0;
			real_size = 0;
			startingTimestamp = timestamp;
			startingSystemTime = currentTime;
		}

		// Added after the check, so the bytes of the call that closes a window count toward the
		// next window.
		encoded_size += data_length;
		real_size    += data_length;
    }
    
    public void closeBitrate() {
    	print_count = 0;
    	// The timestamp-comparison fields are left unchanged; only openBitrate clears them.
    	last_tick = data_size = 0;
    }
    
}
