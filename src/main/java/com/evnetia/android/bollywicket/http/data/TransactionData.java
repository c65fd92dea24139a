/*
 * Holds one transaction's id, package name, and start and end times.
 */
package com.evnetia.android.bollywicket.http.data;

public class TransactionData {

	public String  transactionId;
	public long    startTime;
	public long    endTime;
	public String  packageName;
}
