package com.evnetia.sdk;

import java.util.Arrays;

/********************************************************************************
 * FUNCTION        Array class implementation
 *
 * DESCRIPTION   Wrapper class for byte and int array manipulation.
 *
 *******************************************************************************/
public class Array 
{
	/****************************************************************
	 *  FUNCTION    equals( old signature , new signature)
	 *
	 *  DESCRIPTION This function compares the signatures   ( old and new )
	 *                      - returns boolean value.
	 *
	 *  
	 *****************************************************************/
	public static boolean equals(byte[] oldSignature, byte[] signature)
	{
		// Two null arrays count as equal. One null and one non-null count as not equal.
		return Arrays.equals(oldSignature, signature);
	}

	/****************************************************************
	 *  FUNCTION    copy( byte array)
	 *
	 *  DESCRIPTION This function gives copy of given bytearray.
	 *                      - returns copy of given byte array.
	 *
	 *  
	 *****************************************************************/
	public static byte[] copy(byte[] input)
	{
		// The new array is independent of the input, so later writes to either side do not affect
		// the other. A null input throws.
		return input.clone();
	}

	/****************************************************************
	 *  FUNCTION    fill( byte)
	 *
	 *  DESCRIPTION a wrapper function to fill  given byte value to given bytearray 
	 *
	 *  
	 *****************************************************************/
	public static void fill(byte[] array, byte value)
	{
		Arrays.fill(array, value);
	}

	/****************************************************************
	 *  FUNCTION    fill( byte, int, int)
	 *
	 *  DESCRIPTION Fills given byte value in given bytearray 
	 *                      from given starting index to      given ending index
	 *
	 *  
	 *****************************************************************/
	public static void fill(byte[] array, int start, int end, byte value)
	{
		// The end index is exclusive. An out-of-range start or end throws instead of being
		// clamped.
		Arrays.fill(array, start, end, value);
	}

	/****************************************************************
	 *  FUNCTION    fill(int)
	 *
	 *  DESCRIPTION a wrapper function to fill  given int value in given array
	 *
	 *  
	 *****************************************************************/
	public static void fill(int[] array, int value)
	{
		Arrays.fill(array, value);
	}

	/****************************************************************
	 *  FUNCTION    equals( old signature , new signature   , int offset)
	 *
	 *  DESCRIPTION compares two bytearrays from given offset
	 *
	 *  
	 *****************************************************************/
	public static boolean equals(byte[] array1, byte[] array2, int size, int offset)
	{
		// A buffer too short for the requested window gives false instead of throwing.
		if ( array1.length < size || array2.length < (size + offset) )
		{
			return false;
		}

		for(int i = 0; i < size; i++)
		if (array1[i] != array2[i+offset])
		{
			return false;
		}

		return true;
	}

	/**
	 * This function compares two input frames starting at the given offset
	 * and logs the first differing byte.
	 */
	public static boolean equals(InputFrame array1, InputFrame array2, int offset)
	{
		// Frames of different size are never equal, even if their common bytes match.
		if ( array1 == null || array2 == null || 
				array1 .inp_frame == null || array2 .inp_frame == null 
				|| array1.size != array2.size )
		{
			return false;
		}

		for( int i = offset ;i < array1.size + offset; i++ )
		{
			if (array1.inp_frame[i] != array2.inp_frame[i]) 
			{
				// Bytes are masked to 0-255 so the log shows unsigned values.
				Logger.log_error("Old[" + i + "] = " + (array1.inp_frame[i] & 0xFF));
				Logger.log_error("New[" + i + "] = " + (array2.inp_frame[i] & 0xFF));
				return false;
			}
		}
		return true;
	}
}
