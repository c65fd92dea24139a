/*
 * Maps each program's logo URL to a file name in the app's private files and answers from disk
 * when that file exists. Otherwise getShowcard queues a download on a single-thread executor. The
 * download stores the image under a .part name, renames it into place and calls back with the
 * final name or null. startFetcher and stopFetcher create and discard the executor, and
 * getShowcard restarts it on demand. The public methods all synchronize on the one instance, so
 * the executor field is never swapped in the middle of a call.
 */
package com.evnetia.android.bollywicket.util;

import android.content.Context;

import com.evnetia.android.bollywicket.http.HttpUtils;
import com.evnetia.android.bollywicket.http.data.ProgramData;
import com.evnetia.sdk.Logger;

import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * App-wide showcard fetcher. Showcards are kept in the app's files under a name made from the
 * logo URL; missing ones are downloaded one at a time on a background thread.
 */
public class HShowcardFetcher {

	public interface HShowcardFetcherCallback {
		// showcardPath is a file name for Context.openFileInput, or null if there is no showcard.
		public void showcard(ProgramData prgData, String showcardPath);
	}

	private static HShowcardFetcher showcardFetcher = null;

	private Context context;
	private ExecutorService executor = null;

	private HShowcardFetcher(Context context) {
		// Only the application context is kept, so the instance holds no activity.
		this.context = context.getApplicationContext();
	}

	public static synchronized HShowcardFetcher getInstance(Context context) {
		if (showcardFetcher == null) {
			showcardFetcher = new HShowcardFetcher(context);
		}
		return showcardFetcher;
	}

	public synchronized void startFetcher() {
		if (executor == null) {
			executor = Executors.newSingleThreadExecutor();
		}
	}

	public synchronized void stopFetcher() {
		if (executor != null) {
			// shutdownNow drops downloads still queued, so their callbacks are never called; a
			// running one may be interrupted.
			executor.shutdownNow();
			executor = null;
		}
	}

	/**
	 * Returns the file name at once if the showcard is stored. Otherwise returns null and later
	 * calls back, from the fetcher thread, with the file name or null.
	 */
	public synchronized String getShowcard(final ProgramData prgData,
			final HShowcardFetcherCallback callback) {
		final String url = prgData.getProgramLogo();
		// The name is the hex hash code of the URL, so the same URL always maps to the same file;
		// a null URL is hashed as the string null.
		final String fileName = "sc_" + Integer.toHexString(String.valueOf(url).hashCode());
		if (context.getFileStreamPath(fileName).exists()) {
			return fileName;
		}

		// A caller that comes after stopFetcher still gets its answer.
		startFetcher();
		executor.execute(new Runnable() {
			public void run() {
				callback.showcard(prgData, downloadShowcard(url, fileName));
			}
		});
		return null;
	}

	private String downloadShowcard(String url, String fileName) {
		// No logo URL means no showcard, and the callback receives null.
		if (url == null || url.length() == 0) {
			return null;
		}
		// Checked again on the fetcher thread, because an earlier queued download for the same URL
		// may have stored the file in the meantime.
		if (context.getFileStreamPath(fileName).exists()) {
			return fileName;
		}

		// The download goes to a temporary file, so a stored name is always a whole image.
		String partName = fileName + ".part";
		boolean downloaded = false;
		try {
			downloaded = new HttpUtils().downloadShowcard(url, new HashMap<String, String>(),
					null, partName, context);
		} catch (Exception e) {
			Logger.log_exception(e);
		}
		if (downloaded && context.getFileStreamPath(partName).renameTo(
				context.getFileStreamPath(fileName))) {
			return fileName;
		}
		Logger.log("Showcard download failed " + url);
		// Removes any partial file, so a later request downloads from scratch.
		context.deleteFile(partName);
		return null;
	}
}
