/*
 * Host part that a device has and Robolectric only has when told (not the app's code): the stand-in
 * server, the EPG service's binder for bindService, the decoders behind MediaCodec, and running the
 * main looper while background threads post to it. Used by the start and the tests.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaFormat;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.evnetia.android.bollywicket.epg.bulk.BulkEPGService;

import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaCodec;

public final class Host {
	private Host() {
	}

	/** Starts the stand-in server and gives the app what a device gives it. */
	public static void setUp() {
		Server.start();
		Application app = RuntimeEnvironment.getApplication();
		BulkEPGService service = Robolectric.setupService(BulkEPGService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, BulkEPGService.class), service.onBind(new Intent()));
		for (String mime : new String[] { MediaFormat.MIMETYPE_VIDEO_AVC, MediaFormat.MIMETYPE_AUDIO_AAC }) {
			ShadowMediaCodec.addDecoder(mime, new ShadowMediaCodec.CodecConfig(256 * 1024, 256 * 1024,
					(in, out) -> out.put(in)));
		}
	}

	/** Runs the main looper until the condition holds or the time is up; returns the condition. */
	public static boolean runUntil(long millis, Callable<Boolean> done) {
		long end = System.currentTimeMillis() + millis;
		try {
			while (true) {
				shadowOf(Looper.getMainLooper()).idle();
				if (done.call()) {
					return true;
				}
				if (System.currentTimeMillis() > end) {
					return false;
				}
				Thread.sleep(20);
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static void runFor(long millis) {
		runUntil(millis, () -> false);
	}
}
