/*
 * Plays live channels and recordings through MediaActivity and VideoActivity under Robolectric. A
 * shadow AudioTrack consumes frames in real time, a codec list entry supplies AVC and AAC
 * decoders, and a background thread advances the system clock every 10 ms. Each test signs in with
 * a subscription ending a set number of seconds from now. It starts a player from the login
 * carousel or with an EPG-style intent and waits in assertPlays until playback runs. Progress is
 * judged from the static PlayingAudioTrack.played counter and from the requests Server recorded.
 * Players opened through open() are kept in players; closePlayers destroys them and stops the
 * clock thread.
 */
package com.evnetia.android.bollywicket.view;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioTrack;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Gallery;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.evnetia.android.bollywicket.R;
import com.evnetia.android.bollywicket.TestApp;
import com.evnetia.android.bollywicket.data.EPGProgramDataProvider;
import com.evnetia.android.bollywicket.data.ProgramDataProviderHolder;
import com.evnetia.android.bollywicket.http.data.ChannelData;
import com.evnetia.android.bollywicket.http.data.ProgramData;
import com.evnetia.android.bollywicket.http.data.SelectedDataHolder;
import com.evnetia.android.bollywicket.util.PrefUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import standin.Host;
import standin.Server;

/**
 * The config puts PlayingAudioTrack in place of the default AudioTrack shadow for every test in
 * this class.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlaybackTest.PlayingAudioTrack.class)
public class PlaybackTest {

	/**
	 * The audio track as a device plays it: while playing, its head advances with the clock, the
	 * position listener is called on its looper, and a write waits while half a second is queued
	 * (each write is one decoded AAC frame of 1024 samples). The shadow's head and listener stay still.
	 */
	@Implements(AudioTrack.class)
	public static class PlayingAudioTrack extends ShadowAudioTrack {
		/**
		 * The real track this shadow belongs to; the sample rate, state and play state are read
		 * from it.
		 */
		@RealObject
		AudioTrack track;
		/** Frames played by every track, for the tests. */
		static volatile long played;
		/**
		 * frames is the head position, advanced by the listener thread. written grows by 1024 on
		 * each write on the writer's thread. Both are volatile because each is read across those
		 * threads.
		 */
		volatile long frames, written;

		@Implementation
		protected int getPlaybackHeadPosition() {
			// Narrowed to int, the platform method's return type.
			return (int) frames;
		}

		@Override
		@Implementation
		protected int native_write_byte(byte[] data, int offset, int size, int format, boolean blocking) {
			// Every write counts as one 1024-sample frame, whatever its byte size.
			written += 1024;
			// Blocks the writer while more than half a second of samples is ahead of the head, for
			// example more than 22050 at 44100 Hz. It stops waiting once the track leaves the
			// playing state, so pausing or stopping can't leave the writer stuck.
			while (written - frames > track.getSampleRate() / 2 && track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
				pause(5);
			}
			return super.native_write_byte(data, offset, size, format, blocking);
		}

		@Implementation
		protected void setPlaybackPositionUpdateListener(AudioTrack.OnPlaybackPositionUpdateListener listener, Handler handler) {
			// Without a handler, notifications go to the calling thread's looper.
			Handler h = handler != null ? handler : new Handler(Looper.myLooper());
			Thread t = new Thread(() -> {
				while (track.getState() == AudioTrack.STATE_INITIALIZED) {
					pause(20);
					if (track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
						// Every 20 ms of real time the head moves by a fiftieth of a second of
						// samples (882 at 44100 Hz). The move is capped at what has been written,
						// so frames never passes written.
						long step = Math.min(track.getSampleRate() / 50, written - frames);
						frames += step;
						played += step;
						// Notifies once per step on the handler's thread, regardless of the period
						// the caller asked for.
						h.post(() -> listener.onPeriodicNotification(track));
					}
				}
			});
			// A daemon thread, because its loop ends only when the track leaves STATE_INITIALIZED
			// and must not keep the JVM alive.
			t.setDaemon(true);
			// With a null listener the thread is built but never started.
			if (listener != null) {
				t.start();
			}
		}

		/**
		 * Turns an interrupt into an unchecked exception so it can be called from lambdas.
		 */
		static void pause(long ms) {
			try {
				Thread.sleep(ms);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** The gallery fires its selection on layout with the selected view, as a device does (the shadow's default passes none). */
	@BeforeClass
	public static void realSpinnerSelection() {
		System.setProperty("robolectric.useRealSpinnerSelection", "true");
	}

	@AfterClass
	public static void shadowSpinnerSelection() {
		// Cleared afterwards so other test classes get the shadow's default selection behaviour.
		System.clearProperty("robolectric.useRealSpinnerSelection");
	}

	/**
	 * Controllers of every player opened by open() in the current test.
	 */
	private final List<ActivityController<? extends Activity>> players = new ArrayList<>();
	/**
	 * Read by the clock thread on each pass; closePlayers clears it so that thread exits.
	 */
	private volatile boolean timePasses = true;

	/**
	 * What a device has besides Host.setUp: the decoders' entry in the codec list, and a clock that moves
	 * on with real time (the codecs poll their output with delayed messages on their own loopers).
	 */
	@Before
	public void device() {
		// Registers a single codec, "decoder", for both AVC video at 1280x720 with flexible YUV
		// 420 output and AAC audio at 44100 Hz stereo. A decoder lookup by either MIME type then
		// finds it.
		ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("decoder").setCapabilities(
				MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
						.setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1280, 720))
						.setColorFormats(new int[] { MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible }).build(),
				MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
						.setMediaFormat(MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 2)).build()).build());
		// Moves the clock 10 ms for each 10 ms of sleep, so delayed messages come due roughly in
		// real time. Each test starts its own such thread.
		Thread clock = new Thread(() -> {
			while (timePasses) {
				PlayingAudioTrack.pause(10);
				ShadowSystemClock.advanceBy(Duration.ofMillis(10));
			}
		});
		clock.setDaemon(true);
		clock.start();
	}

	@After
	public void closePlayers() {
		for (ActivityController<? extends Activity> player : players) {
			// Pause, stop and destroy in the order the platform uses, so each player is released
			// before the next test.
			player.pause().stop().destroy();
		}
		timePasses = false;
	}

	@Test
	public void playsLiveChannelFromTheCarousel() throws Exception {
		MediaActivity media = playFromCarousel(DAY);
		assertPlays(media);
		// A snapshot of the shared counter. The wait needs more than 3 seconds of audio past it,
		// which is 132300 frames at 44100 Hz.
		long played = PlayingAudioTrack.played;
		assertTrue("position advances", Host.runUntil(15000, () -> PlayingAudioTrack.played > played + 3 * 44100));
		assertEquals("101", last("getVideoUrl").get("id"));
	}

	@Test
	public void expiredAccountGetsTheExpiredMessageAndDialog() throws Exception {
		// The subscription ended 60 seconds ago.
		LoginActivity login = signIn(-60);
		login.findViewById(R.id.button_play).performClick();
		assertTrue(Host.runUntil(10000, () -> "Your subscription has expired".equals(ShadowToast.getTextOfLatestToast())));
		// With a null event, epgIntent falls back to channel 101.
		MediaActivity media = startAsEpg(login, null);
		assertTrue(Host.runUntil(10000, () -> ShadowAlertDialog.getLatestAlertDialog() != null));
		assertEquals(media.getString(R.string.err_msg_renew_expired_subscription),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void playsAnEndedProgrammeToItsEnd() throws Exception {
		LoginActivity login = signIn(DAY);
		// The programme ended a minute ago and lasted 24 seconds.
		long end = System.currentTimeMillis() / 1000 - 60;
		MediaActivity media = startAsEpg(login, programme("102", end, 24));
		assertPlays(media);
		Map<String, String> request = last("getstreamurl24");
		// The request carries channel, start and end in epoch seconds, where start is end minus
		// 24.
		assertEquals("102 " + (end - 24) + " " + end, request.get("cid") + " " + request.get("st") + " " + request.get("et"));
		int[] position = new int[1];
		// Keeps the last position seen, then waits up to 45 seconds for the player to finish on
		// its own at the end of the clip.
		assertTrue("finishes", Host.runUntil(45000, () -> (position[0] = media.getCurrentPosition()) > 0 && media.isFinishing()));
		// Position is in milliseconds, so more than 22 of the 24 seconds must have played.
		assertTrue("played to the end: " + position[0], position[0] > 22000);
	}

	@Test
	public void pausesResumesAndSeeksARecording() throws Exception {
		MediaActivity media = startAsEpg(signIn(DAY), programme("103", System.currentTimeMillis() / 1000 - 60, 600));
		assertPlays(media);
		// Tapping the video shows the controller whose pause button is clicked next.
		media.findViewById(R.id.videoContainer).performClick();
		Host.runFor(500);
		media.findViewById(R.id.pause).performClick();
		assertFalse(media.isPlaying());
		long paused = PlayingAudioTrack.played;
		Host.runFor(1500);
		// While paused the head may still move by less than a fifth of a second (8820 frames),
		// which allows for steps already under way.
		assertTrue("still when paused", PlayingAudioTrack.played < paused + 44100 / 5);
		media.findViewById(R.id.pause).performClick();
		assertTrue("plays on", Host.runUntil(10000, () -> media.isPlaying() && PlayingAudioTrack.played > paused + 44100));
		SeekBar bar = (SeekBar) media.findViewById(R.id.mediacontroller_progress);
		// Drives the bar as a touch would: start tracking, set progress, stop tracking. Progress
		// 50 is expected to land past 250 seconds of the 600-second programme.
		SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
		listener.onStartTrackingTouch(bar);
		bar.setProgress(50);
		listener.onStopTrackingTouch(bar);
		assertTrue("plays from the middle", Host.runUntil(20000, () -> media.isPlaying() && media.getCurrentPosition() > 250000));
	}

	/** Back on the screen, play makes a new player and a seek at once flushes it before a frame has started its writers. */
	@Test
	public void seekingAsSoonAsPlayIsPressedAgainReturns() throws Exception {
		MediaActivity media = startAsEpg(signIn(DAY), programme("103", System.currentTimeMillis() / 1000 - 60, 600));
		assertPlays(media);
		// Pause then resume, as when the user returns to the screen.
		players.get(0).pause().resume();
		// A seek that waits on the player is woken by interrupts after 5 s; the time it took tells.
		Thread ui = Thread.currentThread();
		// After 5 seconds, interrupts the test thread every 100 ms. A seek stuck waiting on the
		// player is then woken, and the elapsed time shows it.
		Thread watchdog = new Thread(() -> {
			try {
				Thread.sleep(5000);
				while (true) {
					ui.interrupt();
					Thread.sleep(100);
				}
			} catch (InterruptedException e) {
			}
		});
		long start = System.nanoTime();
		watchdog.start();
		media.findViewById(R.id.pause).performClick();
		SeekBar bar = (SeekBar) media.findViewById(R.id.mediacontroller_progress);
		bar.setProgress(50);
		shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
		// Interrupting the watchdog ends its sleep, and it leaves through the empty catch; join
		// waits for it to go.
		watchdog.interrupt();
		watchdog.join();
		// Clears any interrupt the watchdog left on this thread so that later waits don't see it.
		Thread.interrupted();
		assertTrue("seek returned at once", System.nanoTime() - start < 5_000_000_000L);
		assertTrue("plays from the middle", Host.runUntil(20000, () -> media.isPlaying() && media.getCurrentPosition() > 250000));
	}

	@Test
	public void controlButtonsOfARecording() throws Exception {
		long end = System.currentTimeMillis() / 1000 - 120;
		MediaActivity media = startAsEpg(signIn(DAY), programme("102", end, 600));
		assertPlays(media);
		media.findViewById(R.id.info_button).performClick();
		// The info dialog shows the name that programme() set.
		assertEquals("Clip", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title)).getText().toString());
		media.findViewById(R.id.save_button).performClick();
		assertTrue(Host.runUntil(10000, () -> media.getString(R.string.msg_rec_saved_successfully).equals(ShadowToast.getTextOfLatestToast())));
		// Saving a past recording sends its channel with start end minus 600 and end.
		assertEquals("102 " + (end - 600) + " " + end, last("saverec").get("cid") + " " + last("saverec").get("st") + " " + last("saverec").get("et"));
		// Counting the requests before the click lets the wait detect a new one.
		int videoUrls = Server.received("getVideoUrl").size();
		media.findViewById(R.id.live_button).performClick();
		assertTrue("live", Host.runUntil(10000, () -> Server.received("getVideoUrl").size() > videoUrls));
		assertEquals("102", last("getVideoUrl").get("id"));
		assertPlays(media);
		media.findViewById(R.id.epg_button).performClick();
		// getNextStartedActivity also removes the intent it returns.
		assertEquals(BulkEPG.class.getName(), shadowOf(media).getNextStartedActivity().getComponent().getClassName());
		assertTrue(media.isFinishing());
	}

	@Test
	public void savingDuringALiveStreamSchedulesTheCurrentProgramme() throws Exception {
		MediaActivity media = playFromCarousel(DAY);
		assertPlays(media);
		Gallery programmes = (Gallery) media.findViewById(R.id.gallery_programs);
		// The programme gallery can hide. Each poll taps the video to bring it back until the
		// gallery has items.
		assertTrue("programmes", Host.runUntil(30000, () -> {
			if (media.findViewById(R.id.epg_gallery).getVisibility() != View.VISIBLE) {
				media.findViewById(R.id.videoContainer).performClick();
			}
			return programmes.getCount() > 0;
		}));
		media.findViewById(R.id.save_button).performClick();
		assertTrue(Host.runUntil(10000, () -> media.getString(R.string.msg_rec_saved_successfully).equals(ShadowToast.getTextOfLatestToast())));
		long now = System.currentTimeMillis() / 1000;
		assertEquals("101", last("schedrec").get("cid"));
		// The scheduled recording must be the programme on air now: start at or before now, end
		// after it.
		assertTrue("on air", Long.parseLong(last("schedrec").get("st")) <= now && now < Long.parseLong(last("schedrec").get("et")));
	}

	@Test
	public void liveStreamSendsStatisticsAndItsStop() throws Exception {
		MediaActivity media = playFromCarousel(DAY);
		assertPlays(media);
		int sent = Server.received("current_stream").size();
		// A jump of just over a minute makes the periodic statistics report due.
		ShadowSystemClock.advanceBy(Duration.ofSeconds(61));
		assertTrue("statistics", Host.runUntil(10000, () -> Server.received("current_stream").size() > sent));
		// The report names channel 101, with isl "1".
		assertEquals("101 1", last("current_stream").get("c_id") + " " + last("current_stream").get("isl"));
		int stops = Server.received("stoppedstreaming").size();
		// Back finishes the player, and a stoppedstreaming request for the channel must follow.
		media.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(media.isFinishing());
		assertTrue("stopped streaming", Host.runUntil(10000, () -> Server.received("stoppedstreaming").size() > stops));
		assertEquals("101", last("stoppedstreaming").get("cid"));
	}

	@Test
	public void playsAnAesChannelWithTheDownloadedKey() throws Exception {
		LoginActivity login = signIn(DAY);
		Gallery carousel = (Gallery) login.findViewById(R.id.gallery_channels);
		// Scans forward from the current selection, so channel 104 must come after it in the
		// carousel's items.
		int i = carousel.getSelectedItemPosition();
		while (!"104".equals(((ChannelData) carousel.getItemAtPosition(i)).channelId)) {
			i++;
		}
		carousel.setSelection(i);
		MediaActivity media = play(login);
		assertEquals("104", last("getVideoUrl").get("id"));
		assertPlays(media);
		long played = PlayingAudioTrack.played;
		assertTrue("position advances", Host.runUntil(15000, () -> PlayingAudioTrack.played > played + 3 * 44100));
	}

	@Test
	public void videoActivityPlaysThroughItsLocalServer() throws Exception {
		LoginActivity login = signIn(DAY);
		// VideoActivity gets an EPG intent for a recording on channel 101.
		VideoActivity video = open(VideoActivity.class, epgIntent(login, programme("101", System.currentTimeMillis() / 1000 - 60, 600), VideoActivity.class));
		assertProxyServesTheStandInsSegments(video);
		int requests = Server.received("getVideoUrl").size();
		// The channel icon switches to live, which shows up as a new getVideoUrl request.
		video.findViewById(R.id.icon_channel).performClick();
		assertTrue("live", Host.runUntil(10000, () -> Server.received("getVideoUrl").size() > requests));
		assertProxyServesTheStandInsSegments(video);
	}

	@Test
	public void videoActivityStopsOnceTheSubscriptionHasEnded() throws Exception {
		// The end is taken before sign-in, and the subscription ends 8 seconds later.
		long end = System.currentTimeMillis() / 1000 + 8;
		LoginActivity login = signIn(8);
		VideoActivity video = open(VideoActivity.class, new Intent(login, VideoActivity.class).putExtra("channel_id", "101")
				.putExtra("channel_list", PrefUtils.getChannelList(login)));
		assertExpiredAfter(end, video);
		assertFalse(video.isPlaying());
	}

	@Test
	public void mediaActivityStopsOnceTheSubscriptionHasEnded() throws Exception {
		long end = System.currentTimeMillis() / 1000 + 12;
		MediaActivity media = playFromCarousel(12);
		assertPlays(media);
		assertExpiredAfter(end, media);
		assertFalse(media.isPlaying());
	}

	/** Waits past the subscription's end and a minute more: the player's check asked the stand-in and showed the expired dialog. */
	static void assertExpiredAfter(long end, Activity player) {
		// Waits on the wall clock until the end second has passed.
		Host.runUntil(20000, () -> System.currentTimeMillis() / 1000 > end);
		int checks = Server.received("checkSubsValidity").size();
		// Jumping 61 seconds makes the player's periodic validity check due.
		ShadowSystemClock.advanceBy(Duration.ofSeconds(61));
		assertTrue("expired dialog", Host.runUntil(10000, () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& player.getString(R.string.err_msg_renew_expired_subscription).equals(
						shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString())));
		assertTrue("validity asked", Server.received("checkSubsValidity").size() > checks);
	}

	@Test
	public void profileAndMaximumBitrateChooseTheVariant() throws Exception {
		LoginActivity login = signIn(DAY);
		// The variant the player fetches right after its master (players of earlier tests may still refresh theirs).
		Pattern variant = Pattern.compile("/live/101/index\\.m3u8 (?:\\S+ )*?/live/101/(\\w\\w)\\.m3u8");
		// High, Low, and a cap of 300 kbps: the entry after the first variant at or below it (hi), so lo;
		// a cap of 150 kbps, where no entry follows the first variant at or below it (lo): the lowest, lo.
		for (String[] setting : new String[][] { { "2", "hi" }, { "4", "lo" }, { "300", "lo" }, { "150", "lo" } }) {
			// The preference holds either a profile code or a cap in kbps. commit() writes it at
			// once, before play() reads it.
			PreferenceManager.getDefaultSharedPreferences(login).edit().putString(PrefUtils.PREF_PROFILE_SELECTION, setting[0]).commit();
			// The length of the joined log so far. Because the log only grows, find(fetched) skips
			// the fetches of earlier rounds.
			int fetched = String.join(" ", Server.hlsReceived()).length();
			play(login);
			Matcher[] fetch = new Matcher[1];
			assertTrue(setting[0], Host.runUntil(10000, () -> (fetch[0] = variant.matcher(String.join(" ", Server.hlsReceived()))).find(fetched)));
			assertEquals(setting[0], setting[1], fetch[0].group(1));
			// Destroys this round's player before the next setting so that only one plays.
			players.remove(0).pause().stop().destroy();
		}
	}

	/** Fetches what the platform's player would from the local server: the playlist, then its segment. */
	static void assertProxyServesTheStandInsSegments(VideoActivity activity) throws Exception {
		ViewGroup base = (ViewGroup) activity.findViewById(R.id.media_player_base);
		String[] playlist = new String[2];
		assertTrue("playlist", Host.runUntil(20000, () -> {
			// The VideoView's URI points at the local server's playlist, which is fetched on each
			// poll until it lists a .ts segment. fetch gives null on an IO error, so the poll
			// simply retries.
			playlist[0] = shadowOf((VideoView) base.getChildAt(0)).getVideoURIString();
			playlist[1] = playlist[0] == null ? null : fetch(playlist[0]);
			return playlist[1] != null && playlist[1].contains(".ts");
		}));
		Matcher segment = Pattern.compile("fileSequence-(\\d+)\\.ts").matcher(playlist[1]);
		assertTrue(playlist[1], segment.find());
		// The segment name resolves against the playlist URL, so it comes from the same local
		// server. Its bytes must equal the matching hi- segment fetched directly from the HLS
		// host.
		byte[] proxied = bytes(new URL(new URL(playlist[0]), segment.group()));
		assertArrayEquals(bytes(new URL("http://hls.videoservice.example/live/101/hi-" + segment.group(1) + ".ts")), proxied);
	}

	static String fetch(String url) {
		try {
			return new String(bytes(new URL(url)), StandardCharsets.UTF_8);
		} catch (IOException e) {
			// Returning null lets callers poll again.
			return null;
		}
	}

	static byte[] bytes(URL url) throws IOException {
		// try-with-resources closes the stream even when reading fails.
		try (InputStream in = url.openStream()) {
			return in.readAllBytes();
		}
	}

	static Map<String, String> last(String action) {
		List<Map<String, String>> l = Server.received(action);
		// The newest request for the action; with none received, get(-1) throws
		// IndexOutOfBoundsException.
		return l.get(l.size() - 1);
	}

	/**
	 * One day in seconds.
	 */
	static final long DAY = 86400;

	/** Signs in with a subscription that ends the given seconds from now (stored at sign-in). */
	static LoginActivity signIn(long secondsLeft) throws Exception {
		// Server records the paid-until time in epoch seconds for the shared test user.
		Server.markPaid(TestApp.USER, System.currentTimeMillis() / 1000 + secondsLeft);
		return TestApp.signIn();
	}

	/** The carousel's play button (type 3), then the player it starts. */
	MediaActivity playFromCarousel(long secondsLeft) throws Exception {
		return play(signIn(secondsLeft));
	}

	MediaActivity play(LoginActivity login) throws Exception {
		login.findViewById(R.id.button_play).performClick();
		Intent[] started = new Intent[1];
		// getNextStartedActivity removes each intent it returns, so intents to other activities
		// are dropped while polling for the MediaActivity one.
		assertTrue(Host.runUntil(10000, () -> (started[0] = shadowOf(login).getNextStartedActivity()) != null
				&& started[0].getComponent().getClassName().equals(MediaActivity.class.getName())));
		return open(MediaActivity.class, started[0]);
	}

	/** The player as the EPG grid and search start it: the event and the programme provider in their holders. */
	MediaActivity startAsEpg(LoginActivity login, ProgramData event) throws Exception {
		return open(MediaActivity.class, epgIntent(login, event, MediaActivity.class));
	}

	static Intent epgIntent(LoginActivity login, ProgramData event, Class<? extends Activity> player) throws Exception {
		// The player reads the event and the provider from these holders, so both must be set
		// before it is created.
		SelectedDataHolder.getInstance().setSelectedEventData(event);
		ProgramDataProviderHolder.setProvider(new EPGProgramDataProvider(login));
		// The channel id is the part of eventId before the underscore, for example "102" from the
		// id programme("102", …) builds.
		return new Intent(login, player).putExtra("channel_id", event == null ? "101" : event.eventId.split("_")[0])
				.putExtra("channel_list", PrefUtils.getChannelList(login));
	}

	/** Opens a player as the platform would; it is closed after the test. */
	<T extends Activity> T open(Class<T> player, Intent intent) {
		// setup() takes the activity through create, start and resume, and makes it visible.
		ActivityController<T> controller = Robolectric.buildActivity(player, intent).setup();
		players.add(controller);
		return controller.get();
	}

	static ProgramData programme(String channel, long end, long duration) {
		ProgramData p = new ProgramData();
		// eventId joins the channel and start, where start is end minus duration; channel 102 with
		// a 24-second duration gives "102_" followed by end minus 24.
		p.eventId = channel + "_" + (end - duration);
		p.programName = "Clip";
		p.programDesc = "A clip.";
		p.endTimeEpoch = end;
		p.duration = duration;
		return p;
	}

	/** Prepared: the spinner is gone and the player plays. */
	static void assertPlays(MediaActivity media) throws Exception {
		// Up to 30 seconds for the player to play with a non-negative position and the loading
		// spinner hidden.
		assertTrue("prepared", Host.runUntil(30000, () -> media.isPlaying() && media.getCurrentPosition() >= 0
				&& media.findViewById(R.id.video_progress).getVisibility() != View.VISIBLE));
	}
}
