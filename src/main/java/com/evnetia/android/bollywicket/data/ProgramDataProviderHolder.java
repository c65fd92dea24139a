/*
 * Keeps one static provider slot; setting a new one replaces the previous without calling its
 * release.
 */
package com.evnetia.android.bollywicket.data;

public class ProgramDataProviderHolder {

	private static ProgramDataProvider provider = null;
	
	public static void setProvider(ProgramDataProvider pvr) {
		provider = pvr;
	}
	
	public static ProgramDataProvider getProvider() {
		return provider;
	}
}
