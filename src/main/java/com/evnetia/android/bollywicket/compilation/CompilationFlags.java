package com.evnetia.android.bollywicket.compilation;

/**
 * Static switches shared across the app; every flag defaults to false.
 */
public class CompilationFlags {

	public static boolean isMicromaxBuild = false; //Flag to indicate whether it is a device-specific compilation.
	
}
