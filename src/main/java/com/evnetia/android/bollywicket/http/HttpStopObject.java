/*
 * Holds a stop flag; HttpManager skips sending while bStop is true, and the no-arg constructor
 * starts it as true.
 */
package com.evnetia.android.bollywicket.http;

public class HttpStopObject {
	public Boolean bStop;
	public HttpStopObject() {
		this.bStop = true;
	}
	
	public HttpStopObject(boolean initVal) {
		this.bStop = initVal;
	}
	
}
