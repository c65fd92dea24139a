/*
 * Plays decoded AAC audio on its own looper thread, where run() creates the AAC decoder and a
 * streaming 16-bit AudioTrack. play, pause and stopPrecessing post a message to the thread's
 * handler and then wait on this object until the matching internal method calls notifyAll. Decoded
 * PCM arrives through dataReceived, is copied into a reusable array and written to the track.
 * Timestamp gaps are summed into an offset that onPeriodicNotification adds to the track position
 * to produce the player clock.
 */
package com.evnetia.player;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.evnetia.codecs.CodecCallback;
import com.evnetia.codecs.audio.aac.AACDecoder;
import com.evnetia.sdk.Logger;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class AudioRenderer extends Renderer implements AudioTrack.OnPlaybackPositionUpdateListener, CodecCallback {

    private AudioTrack audioTrack;
    /**
     * This is the number of samples per channel in one AAC frame. It sets both the clock's
     * notification period and the per-frame timestamp step.
     */
    public static final int AUDIO_FRAME_DURATION = 1024;
    private int samplingRate = 0;
    private int channelCount = 0;
    private Handler handler = null;
    private long audioTimestampDiffInUs = 0;
    private long audioTimestampDiffIn90Khz = 0;
    /**
     * A value of -1 means no decoded buffer has been seen yet.
     */
    private long lastAudioTimestampInUs = -1;
    /**
     * A running sum in microseconds: the first timestamp plus every later gap beyond one frame. It
     * is added to the track position to form the clock.
     */
    private long discontinuity = 0;
    /**
     * This array is reused between buffers and only grows, when a buffer larger than it arrives.
     */
    private byte[] audioSample = null;
    private RendererCallback callback;
    
    public AudioRenderer(RendererCallback callback, int samplingRate, int channelCount) {
        setName(AudioRenderer.class.getName());
        this.callback = callback;
        this.samplingRate = samplingRate;
        this.channelCount = channelCount;
        // The lock is held across start() and wait(), so run()'s unblock cannot notify before this
        // thread waits. The constructor returns only once the handler, decoder and track exist.
        synchronized(this) {
            start();
            block();
        }
    }
    
    public void block() {
        synchronized(this) {
            try {
                // While waiting, the monitor is released, which lets the looper thread enter its
                // synchronized internal methods and call unblock.
                wait();
            } catch (InterruptedException ex) {
                Logger.log_exception(ex);
            }
        }
    }
    
    public void unblock() {
        synchronized(this) {
            notifyAll();
        }
    }

    public boolean isPlaying() {
        synchronized(this) {
            return (audioTrack != null) && (audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING);
        }
    }
    
    @Override
    public void startProcessing() {
        play();
    }
    
    @Override
    public void stopPrecessing() {
        synchronized(this) {
            handler.removeMessages(AudioRendererHandler.STOP);
            handler.sendEmptyMessage(AudioRendererHandler.STOP);
            // Wakes any thread waiting in block, such as dataReceived waiting for play, before
            // this thread waits for internalStop to notify.
            unblock();
            block();
        }

        Logger.log_info("Trying to Join with Thread " + getName());
        try {
            // join returns after the looper has quit and run() has finished the base stop.
            join();
        } catch (InterruptedException ex) {
            Logger.log_exception(ex);
        }
        Logger.log_info("Joined with Thread " + getName());
    }

    @Override
    public void flush() {
        if (audioTrack != null) {
            Logger.log("Updating flushed..");
        }
    }

    public void play() {
        synchronized(this) {
            handler.removeMessages(AudioRendererHandler.PLAY);
            handler.sendEmptyMessage(AudioRendererHandler.PLAY);
            // Returns only after internalPlay, running on the looper thread, has started the track
            // and notified.
            block();
        }
    }
    
    public void pause() {
        synchronized(this) {
             handler.removeMessages(AudioRendererHandler.PAUSE);
             handler.sendEmptyMessage(AudioRendererHandler.PAUSE);
             block();
        }
    }
    
    public void setAudioParams(int samplingRate, int channelCount) {
        synchronized(this) {
            handler.removeMessages(AudioRendererHandler.AUDIO_PARAM_CHANGED);
            Message msg = handler.obtainMessage(AudioRendererHandler.AUDIO_PARAM_CHANGED, samplingRate, channelCount);
            handler.sendMessage(msg);
            block();
        }
    }

    public void internalStop() {
        synchronized(this) {
            // The listener is detached before stop and release so that no periodic notification
            // runs against a released track. quitSafely then lets Looper.loop() in run() return.
            audioTrack.setPlaybackPositionUpdateListener(null);
            audioTrack.stop();
            audioTrack.release();
            audioTrack = null;
            Logger.log_error("AudioTrack released");
            handler.getLooper().quitSafely();
            unblock();
        }
    }
    
    public void internalPlay() {
        synchronized(this) {
            // The null check covers calls that arrive after internalStop has released the track.
            // unblock still runs so the waiting caller is freed.
            if (audioTrack != null) {
                audioTrack.play();
            }
            unblock();
        }
    }
    
    public void internalPause() {
        synchronized(this) {
            if (audioTrack != null) {
                audioTrack.pause();
            }
            unblock();
        }
    }

    public void internalSetAudioParams(int samplingRate, int channelCount) {
        throw new RuntimeException("API not implemented");
    }
    private class AudioRendererHandler implements Handler.Callback {
        private static final int STOP = 0;
        private static final int PLAY = 1;
        private static final int PAUSE = 2;
        private static final int AUDIO_PARAM_CHANGED = 3;

        @Override
        public boolean handleMessage(Message msg) {
            boolean status = false;
            switch (msg.what) {
                case STOP:
                    internalStop();
                    break;
                case PLAY:
                    internalPlay();
                    break;
                case PAUSE:
                    internalPause();
                    break;
                case AUDIO_PARAM_CHANGED:
                    internalSetAudioParams(msg.arg1, msg.arg2);
                    break;
                default:
                    throw new RuntimeException();
            }
            return status;
        }
        
    }
    
    
    @Override
    public void run() {
        Logger.log_info("************* Starting " + getName() + " ******************");
        // Looper.prepare must come before the Handler, which binds to this thread's looper because
        // it is built without one.
        Looper.prepare();
        Looper.myLooper();
        handler = new Handler(new AudioRendererHandler());
        // The decoder is created on this thread with this renderer as its CodecCallback, and -1 is
        // passed as the bit rate.
        decoder = new AACDecoder(this, samplingRate, channelCount, -1);
        
        //Since Audio frame duration is fixed(derived from aac/opus frame size),lets calculate the same with below
        audioTimestampDiffInUs = ((1000 * 1000) * AUDIO_FRAME_DURATION/ samplingRate);//In 1024 samples per channel, this is Ts interval in US
        // The same duration in 90 kHz ticks is 90000 * 1024 / 44100 = 2089 after integer division.
        audioTimestampDiffIn90Khz = ((90 * 1000) * AUDIO_FRAME_DURATION/ samplingRate);

        int channelMask = AudioFormat.CHANNEL_OUT_STEREO;
        // Only a count of exactly two channels gets a stereo mask. Any other count, including more
        // than two, plays as mono.
        if (channelCount != 2) {
            channelMask  = AudioFormat.CHANNEL_OUT_MONO;
        }
        // The minimum size for this rate, mask and 16-bit PCM is used as the whole stream buffer.
        int minBuff = AudioTrack.getMinBufferSize(samplingRate, channelMask, AudioFormat.ENCODING_PCM_16BIT);
        audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, samplingRate, channelMask, AudioFormat.ENCODING_PCM_16BIT
                , minBuff, AudioTrack.MODE_STREAM);
        // onPeriodicNotification then fires once every 1024 frames played, so the clock advances
        // once per AAC frame.
        audioTrack.setPositionNotificationPeriod(AUDIO_FRAME_DURATION);
        audioTrack.setPlaybackPositionUpdateListener(this);

        super.startProcessing();
        Logger.log_info("Audio decoder started");
        // unblock comes only after all setup, so the waiting constructor sees a ready handler and
        // track.
        unblock();
        // loop() blocks until internalStop quits the looper. The base stop then runs on this
        // thread before it ends, and join in stopPrecessing waits for that.
        Looper.loop();

        Logger.log_info("lets stop Audio decoder");
        super.stopPrecessing();
        Logger.log_info("############## Stopped " + getName() + " ##################");
    }
    
    
    public long getMargin(boolean isMicrosecond) {
        return isMicrosecond ? audioTimestampDiffInUs : audioTimestampDiffIn90Khz;
    }

    @Override
    public void onMarkerReached(AudioTrack track) {
        //Right. This is not bothered
    }

    @Override
    public void onPeriodicNotification(AudioTrack track) {
        if (audioTrack != null) {
            // Frames played divided by the track's rate, converted to microseconds: 44100 frames
            // at 44100 Hz gives 1000000, and the discontinuity offset is added to that.
            long audioTimeStamp = (long) (((double)track.getPlaybackHeadPosition()/(double)track.getSampleRate()) * 1000 * 1000);
            callback.updateClock(audioTimeStamp + discontinuity);
        }
    }

    @Override
    public void formatChanged(boolean isAudio, MediaFormat format) {
        //Here, eventually we need to configure audio track
        //TODO: Do we need this?
    }

    @Override
    public void dataReceived(boolean isAudio, ByteBuffer buffer, MediaCodec.BufferInfo info) {
        // On the first buffer diff is the whole timestamp, so discontinuity starts at the first
        // PTS. Later only the gap beyond one frame is added: 1,000,000 followed by 1,023,220 with
        // a 23220 step adds 0.
        long diff = info.presentationTimeUs;
        if (lastAudioTimestampInUs != -1) {
            long frameStepUs = Math.round((1000.0 * 1000) * AUDIO_FRAME_DURATION / samplingRate);
            diff = info.presentationTimeUs - lastAudioTimestampInUs - frameStepUs;//TODO: Optimizing this to bring to slightly less from here
        }
       
        if (diff != 0) {
            Logger.log("ALEX :: Mark Discon " + diff + " bufferInfo.presentationTimeUs = " + info.presentationTimeUs + " lastAudioTimestampInUs = " + lastAudioTimestampInUs +
                    " audioTimestampDiffInUs = " + audioTimestampDiffInUs);
        }
        discontinuity += diff;
        lastAudioTimestampInUs = info.presentationTimeUs;
        // The array is replaced only when it is too small, so a shorter buffer reuses it.
        // info.size, not the array length, bounds both the copy and the write.
        if (audioSample == null || audioSample.length < info.size) {
            Logger.log_info("Decoded Audio buffer insufficient. Old size = " + (audioSample != null ? audioSample.length : 0) + " New one = " + info.size);
            audioSample = new byte[info.size];
        }
        
        ((Buffer) buffer).position(info.offset);
        // Copies info.size bytes starting at the info.offset position set just above. The clear
        // that follows resets the codec buffer's position and limit.
        buffer.get(audioSample, 0, info.size);
        ((Buffer) buffer).clear();
        
        // An empty buffer only updates the timestamp bookkeeping above, and nothing is written to
        // the track.
        if (info.size > 0) {
            synchronized(this) {
                if (audioTrack != null) {
                    if (!isPlaying()) {
                        //Audio Track is not yet in play mode
                        Logger.log_info(getName() + " thread going into wait because Audio track is not in play mode yet. isPlaying = " + isPlaying());
                        // Waits until an internal play, pause or stop calls unblock. The check
                        // below then writes only if the track actually started, and otherwise
                        // drops this sample.
                        block();
                        Logger.log_info(getName() + " thread came out of wait lets write data on track. isPlaying = " + isPlaying());
                    }
                }
                
                if (isPlaying()) {
                    // In stream mode this write blocks until the track has accepted all info.size
                    // bytes.
                    audioTrack.write(audioSample, 0, info.size);
                } else {
                    Logger.log_info(getName() + " Thread not writting this sample on Audio track as cleanup is initiated. isPlaying = " + isPlaying());
                }
            }
        }
    }

    @Override
    public void bitRateChanged(boolean isAudio, int bitRate) {
        //Right. This is not bothered
    }
    
}
