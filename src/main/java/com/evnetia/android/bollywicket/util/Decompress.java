/*
 * Extracts a zip archive stored in the app's private files into a private app directory. An
 * optional stop flag can cut the extraction short. Each entry name is resolved against the target
 * directory and rejected with an IOException if its canonical path lands outside it.
 */
package com.evnetia.android.bollywicket.util;

import android.content.Context;

import com.evnetia.android.bollywicket.http.HttpStopObject;
import com.evnetia.sdk.Logger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class Decompress {
	public static final int BUFFER_SIZE = 1024*32;

	private String _zipFile;

	private String _location;

	public Decompress(String zipFile, String folderName) {
		_zipFile = zipFile;
		_location = folderName;
	}

	/**
	 * Returns true when the loop ended without the stop flag set and false when it was stopped.
	 * The flag is checked before each entry and before each buffer write, so a stop can leave a
	 * partly written file. Read errors are logged and rethrown.
	 */
	public boolean unzip(Context ctx, HttpStopObject stopObject) throws IOException {
		File topDir = ctx.getDir(_location, Context.MODE_PRIVATE);

		FileInputStream fin = ctx.openFileInput(_zipFile);
		ZipInputStream zin = new ZipInputStream(fin);
		BufferedInputStream zipStream = new BufferedInputStream(zin,BUFFER_SIZE);
		BufferedOutputStream stream;

		byte[] buffer = new byte[2048];
		
		ZipEntry ze = null;
		try {
			while ((stopObject == null || !stopObject.bStop) && ((ze = zin.getNextEntry()) != null)) {
				if (ze.isDirectory()) {
					Logger.log_error("FIXME:: IMO subfolders must not be present. Folder name = " 
							+ ze.getName());
					File dir = resolveEntry(topDir, ze.getName());
					dir.mkdir();
					continue;
				}
				
				File fileWithTopDir = resolveEntry(topDir, ze.getName());
				FileOutputStream fout = new FileOutputStream(fileWithTopDir);
				stream = new BufferedOutputStream(fout,BUFFER_SIZE);
				int c = zipStream.read(buffer);
				while (c != -1 && (stopObject == null || !stopObject.bStop)) {
					stream.write(buffer, 0, c);
					c = zipStream.read(buffer);
				}

				stream.flush();
				stream.close();
				zin.closeEntry();
			}

			zin.close();
		} catch (IOException e) {
			Logger.log_exception(e);
			throw e;
		}
		
		if (!(stopObject != null && stopObject.bStop)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Canonical paths collapse ".." and resolve links, so a name like "../x" resolves above topDir
	 * and is refused.
	 */
	private static File resolveEntry(File topDir, String name) throws IOException {
		File target = new File(topDir, name);
		String basePath = topDir.getCanonicalPath();
		String targetPath = target.getCanonicalPath();
		if (!targetPath.equals(basePath) && !targetPath.startsWith(basePath + File.separator)) {
			throw new IOException("Zip entry outside target directory: " + name);
		}
		return target;
	}
}
