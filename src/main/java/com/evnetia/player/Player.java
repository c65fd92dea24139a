/*
 * Plays demuxed audio and H.264 video frames by feeding them to decoders and timing video output
 * against a clock. pushData sends each frame to one of two CodecWriter threads. Each writer builds
 * its renderer from its first usable frame, queues frames, and wakes a run loop that packs
 * complete pictures into decoder input buffers. canRender, which the renderers receive as
 * RendererCallback, holds or drops each video frame against the clock set by updateClock. Each
 * writer's queue is both its lock and its wait/notify channel for start, flush and stop, while the
 * Player monitor guards the clock and the playback flags.
 */
package com.evnetia.player;

import android.media.MediaCodec;
import android.view.Surface;

import com.evnetia.codecs.video.VideoCodec;
import com.evnetia.sdk.Array;
import com.evnetia.sdk.InputFrame;
import com.evnetia.sdk.Logger;
import com.evnetia.sdk.SPSParser;

import java.nio.ByteBuffer;
import java.util.Vector;

public class Player implements RendererCallback {

    /**
     * Buffered-duration levels compared with getBuffering: with buffering control on, a writer
     * below MIN calls notifyLowBuffer. MIN is also the initial upperThreshold.
     */
    public static final int MIN_BUFFERING_THRESHOLD     = 5000;
    public static final int MAX_BUFFERING_THRESHOLD     = 10000;

    /**
     * Player-wide run flag that both writers read through CodecWriter.isRunning. stop and
     * stopPusher clear it, which ends the run loops, the canRender wait and further queuing.
     */
    private boolean            isRunning                  = false;
    private CodecWriter         audioWriter                = null;
    private CodecWriter         videoWriter                = null;

    private int                 samplingRate               = 0;
    private int                 channelCount               = 0;
    private Surface             displaySurface             = null;
    /**
     * Same units as presentationTimeUs, since canRender subtracts the two.
     */
    private long                clock                      = 0;
    /**
     * Cleared around flushes and decoder restarts so that canRender stops waiting and drops frames
     * instead of rendering them.
     */
    private boolean             enablePlayback             = true;
    private boolean             enableBufferingControl     = false;

    /**
     * -1 means no audio buffer has been queued since creation or the last flush. A writer thread
     * updates it after each queued input buffer.
     */
    private long                lastQueuedAudioTimestamp   = -1l;
    /**
     * Audio must buffer at least this much before pushData wakes the audio writer. With the
     * default 5000, run sleeps until getBuffering reports 5000 or more.
     */
    private long                upperThreshold        = MIN_BUFFERING_THRESHOLD;

    /**
     * H.264 NAL unit type values; InputFrame.flags is compared with them to find SPS, PPS and IDR
     * frames.
     */
    public static final int NAL_TYPE_CODED_SLICE_OF_NON_IDR_PICTURE = 1;
    public static final int NAL_TYPE_CODED_SLICE_PARTITION_A = 2;
    public static final int NAL_TYPE_CODED_SLICE_PARTITION_B = 3;
    public static final int NAL_TYPE_CODED_SLICE_PARTITION_C = 4;
    public static final int NAL_TYPE_CODED_SLICE_OF_IDR_PICTURE = 5;
    public static final int NAL_TYPE_SEI = 6;
    public static final int NAL_TYPE_SPS = 7;
    public static final int NAL_TYPE_PPS = 8;
    public static final int NAL_TYPE_ACCESS_UNIT_DELIMITTER = 9;
    public static final int NAL_TYPE_END_OF_SEQUENCE = 10;
    public static final int NAL_TYPE_END_OF_STREAM = 11;
    public static final int NAL_TYPE_FILLER_DATA = 12;
    public static final int NAL_TYPE_SPS_EXTENTION = 13;
    public static final int NAL_TYPE_CODED_SLICE_OF_AUXILIARY_PICTURE = 19;
    public static final int NAL_TYPE_INVALID = 0;

    /**
     * notifyLowBuffer comes from checkBufferingControl. update(true) and update(false) bracket a
     * playing audio writer's wait for data. onVideoSizeChanged fires when a video renderer is
     * created and when a new SPS arrives.
     */
    public interface PlayerUpdate {
        public void notifyLowBuffer();

        public void update(boolean buffering);


        public void onVideoSizeChanged(int width, int height);

    }

    /**
     * The writers are only constructed here. Each thread starts, and its renderer is built, when
     * its first usable frame reaches pushData.
     */
    public Player(PlayerUpdate playerCallback, int samplingRate, int channelCount, Surface displaySurface, boolean enableBufferingControl) {
        this.samplingRate = samplingRate;
        this.channelCount = channelCount;
        this.displaySurface = displaySurface;
        this.enableBufferingControl = enableBufferingControl;

        isRunning = true;
        audioWriter = new CodecWriter("AudioWriter", playerCallback);
        videoWriter = new CodecWriter("VideoWriter", playerCallback);
    }

    /**
     * Takes effect from the next audio frame passed to pushData.
     */
    public void setUpperThreshold(long threshold) {

        
    	synchronized (audioWriter) {
                
            upperThreshold = threshold;
                    
	    
	}
    }

    public long getUpperThreshold() {
    	synchronized (this) {
	    return upperThreshold;
	}
    }

    /**
     * Clearing isRunning and notifying releases a canRender wait. stopPusher then wakes each
     * writer and joins it; join on a thread that never started returns at once.
     */
    public void stop() {
	synchronized (this) {
            isRunning = false;
            notify();
	}
        

        if(videoWriter != null){
            videoWriter.stopPusher();
        }

        if(audioWriter != null){
            audioWriter.stopPusher();
        }
    }

    /**
     * Play state lives only in the audio renderer, so until the first audio frame creates it,
     * pause and play do nothing and isPlaying is false.
     */
    public void pause() {
        audioWriter.pause();
    }

    public void play() {
        audioWriter.play();
    }

    public boolean isPlaying() {
        return audioWriter.isPlaying();
    }

    /**
     * Returns 0 until a video renderer exists.
     */
    public int getWidth() {
        return videoWriter.getWidth();
    }

    public int getHeight() {
        return videoWriter.getHeight();
    }

    public long getAudioBuffering() {
        return audioWriter.getBuffering();
    }

    public long getVideoBuffering() {
        return videoWriter.getBuffering();
    }

    /**
     * For example, a clock of 2500000 gives 2500.
     */
    public int getCurrentPosition() {
        return (int) (clock/1000);
    }

    /**
     * Reports 0 instead of -1 while no audio buffer has been queued since the last flush.
     */
    public long getLastQueuedAudioTimestamp(){
        if(lastQueuedAudioTimestamp >= 0){
            return lastQueuedAudioTimestamp;
        }

        return 0;
    }


    /**
     * Playback is disabled first so a waiting canRender returns and drops frames. The writers then
     * reset their decoders, which blocks until each started writer thread has handled it.
     */
    public void flush() {
        // Reset before flushing, so getLastQueuedAudioTimestamp reads 0 until audio is queued
        // again.
        lastQueuedAudioTimestamp = -1;

    	disablePlayback();
        audioWriter.flush();
        videoWriter.flush();
        enablePlayback();
    }

    /**
     * Frees only the frames waiting in both queues and leaves the decoders alone, so no writer
     * handshake takes place.
     */
    public void flushBuffers() {
        lastQueuedAudioTimestamp = -1;

    	disablePlayback();
        audioWriter.flushBuffers();
        videoWriter.flushBuffers();
        enablePlayback();
    }

    /**
     * A frame that is neither audio nor video is freed here, because no writer takes ownership of
     * it.
     */
    public void pushData(InputFrame frame) {
        if(frame.isAudioFrame()) {
            audioWriter.pushData(frame);
        }
        else if(frame.isVideoFrame()) {
            videoWriter.pushData(frame);
        }
        else {
            frame.free();
            new RuntimeException("Invalid stream arrives to player::: FIXME");
        }
    }

    public void setAudioParams(int samplingRate, int channelCount) {
        audioWriter.setAudioParams(samplingRate, channelCount);
    }

    /**
     * Waits until the frame is no more than twice the audio margin ahead of the clock, then
     * renders it unless it is more than that far behind. Example: margin 20000, clock 50000, PTS
     * 100000 gives diff 50000 > 40000, so it waits 50 ms or until a notify. With PTS 0, diff is
     * -50000 < -40000 and the frame is dropped. A diff under 1000 that still exceeds the window
     * gives wait(0), which lasts until the next notify.
     */
    @Override
    public boolean canRender(MediaCodec.BufferInfo bufferInfo) {
        synchronized (this) {
            boolean loop = (isRunning && enablePlayback);
            long diff = 0;
            while (loop) {
                diff = bufferInfo.presentationTimeUs - clock;
                loop = (isRunning && enablePlayback && diff > (audioWriter.getMargin(true)*2));
                if (loop) {
                    try {
                        wait(diff / 1000);
                    } catch (InterruptedException e) {
                        Logger.log_exception(e);
                    }
                }
            }

            boolean render = (isRunning && enablePlayback && diff >= (-audioWriter.getMargin(true)*2));

            if(!render){
                Logger.log_info("Dropping Video frame with PTS = " + bufferInfo.presentationTimeUs +
                				" Audio Clock = " + clock +
                				" renderingMargin = " + audioWriter.getMargin(true) +
                				" running = " + isRunning +
                                " enablePlayback = " + enablePlayback + 
                                " Diff = " + diff/1000);
            }

            return render;
        }

    }

    /**
     * The notify wakes a canRender wait so it recomputes the gap against the new clock.
     */
    @Override
    public void updateClock(long clock) {
    	synchronized (this) {
            this.clock = clock;
            notify();
	}
    }

    /**
     * The notify lets a waiting canRender see the flag change at once, instead of after its timed
     * wait ends.
     */
    public void disablePlayback() {
        synchronized (this) {
            enablePlayback = false;
            notify();
        }
    }


    public void enablePlayback() {
        synchronized (this) {
            enablePlayback = true;
            notify();
        }
    }


    /**
     * pushData fills the queue on the caller's thread, and run drains it into the decoder on this
     * thread. renderer stays null until the first usable frame and then holds an AudioRenderer or
     * VideoRenderer; the casts in each method assume the matching stream.
     */
    public class CodecWriter extends Thread implements Runnable{

        private Vector<InputFrame>  queue              = new Vector<InputFrame>();
        private Renderer         renderer = null;
        /**
         * Last SPS seen, kept with addRef for later comparisons; it is replaced when the SPS
         * changes and freed when run ends.
         */
        private InputFrame sps = null;
        private PlayerUpdate playerCallback = null;

        private long                lastTimestamp      = -1;
        /**
         * flush sets it, and run clears it once the decoder and both frame lists have been
         * flushed.
         */
        private boolean             isFlushing         = false;


        public CodecWriter (String name, PlayerUpdate playerCallback){
            this.setName(name);
            this.playerCallback = playerCallback;
        }

        /**
         * Runs under the queue lock, the same lock pushData holds while it creates the renderer.
         */
        public void setAudioParams(int samplingRate, int channelCount) {
            synchronized (queue) {
                ((AudioRenderer) renderer).setAudioParams(samplingRate, channelCount);
            }
        }

        public boolean isPlaying() {
        	synchronized (queue) {
        		return renderer != null ? ((AudioRenderer) renderer).isPlaying() : false;
        	}
        }

        /**
         * The notify wakes run when it is parked on a paused renderer, so feeding resumes.
         */
        public void play() {
            synchronized (queue) {
                if(renderer != null) {
                    ((AudioRenderer) renderer).play();
                    queue.notify();
                }
            }
        }

        public void pause() {
        	synchronized (queue) {
            	if(renderer != null) {
            		((AudioRenderer) renderer).pause();
            		queue.notify();
            	}
        	}
        }

        /**
         * Handshake with run(): the writer flushes the decoder, frees the queue and then unblocks.
         * block() releases the queue lock while waiting, which lets run() take it. A writer whose
         * thread has not started, or has ended, holds no decoder and nothing answers, so it
         * returns at once.
         */
        public void flush(){
            synchronized (queue) {
                if(!isAlive())
                    return;
                isFlushing = true;
                unblock();
                block();
            }
        }

        public void flushBuffers() {
            synchronized (queue) {
                freeQueue(queue);
            }
        }

        public int getWidth(){
        	synchronized (queue) {
        		return renderer != null ? ((VideoRenderer) renderer).getWidth() : 0;
        	}
        }

        public int getHeight(){
        	synchronized (queue) {
        		return renderer != null ? ((VideoRenderer) renderer).getHeight() : 0;
        	}
        }

    	/**
    	 * Takes no queue lock. Before a renderer exists it returns 0, which shrinks canRender's
    	 * window to zero.
    	 */
    	public long getMargin(boolean inUs) {
    		return renderer != null ? ((AudioRenderer) renderer).getMargin(inUs) : 0;
    	}

        public boolean isRunning() {
    		return isRunning;
    	}

    	/**
    	 * Runs after every pass of the run loop.
    	 */
    	private void checkBufferingControl(){
            if(enableBufferingControl && this.getBuffering() < MIN_BUFFERING_THRESHOLD && playerCallback != null){
                playerCallback.notifyLowBuffer();
            }
        }

        /**
         * queue.wait releases the monitor fully even when the caller already holds it, so run can
         * take the lock and answer. There is no condition loop, so block returns on the first
         * notify.
         */
        public void block() {
            synchronized (queue) {
                try {
                    queue.wait();
                } catch (InterruptedException e) {
                    Logger.log_exception(e);
                }
            }
        }

        public void unblock() {
            synchronized (queue) {
                queue.notify();
            }
        }

        /**
         * Returns once run has started the renderer and called unblock, so pushData queues the
         * frame only after the decoder is processing.
         */
        public void startPusher(){
            synchronized (queue) {
                start();
                block();
            }
        }

        /**
         * Joins outside the queue lock so that run, which takes that lock, can finish its current
         * pass.
         */
        public void stopPusher() {
            synchronized (queue) {
                isRunning = false;
                unblock();
            }
            try {
                Logger.log_error("Joining with " + this.getName());
                join();
                Logger.log_error("Joined with " + this.getName());
            } catch(InterruptedException e) {
                Logger.log_exception(e);
            }
        }

        /**
         * Frees each frame as it is removed, so callers hand this method ownership of everything
         * in the list.
         */
        public void freeQueue(Vector<InputFrame> queue){
            while (!queue.isEmpty()) {
                InputFrame frame = queue.remove(0);
                frame.free();
            }
        }

        /**
         * Queue length times a per-frame duration computed from AUDIO_FRAME_DURATION and the
         * Player's sampling rate. The same formula applies to the video writer.
         */
        public long getBuffering(){
            synchronized (queue) {
            	return !queue.isEmpty() ? (queue.size() * (AudioRenderer.AUDIO_FRAME_DURATION * 1000/ samplingRate)) : 0;
            }
        }


        /**
         * Returns a parser only for an SPS frame that Array.equals finds different from the held
         * one, after swapping the held reference. Any other frame, or a repeated SPS, gives null.
         */
        public SPSParser getParsedSPS(InputFrame frame) {

            SPSParser decodedSPS = null;

            if(frame.flags == NAL_TYPE_SPS && !Array.equals(sps, frame, 0)){
                Logger.log_error("SPS changed lets decode it to get info and decide to restart decoder or not");

                if(sps != null) {
                    sps.free();
                }

                sps = frame;
                sps.addRef();

                int i = 0;

                // Skip the 3 or 4 byte start code before the SPS payload
                if(frame.inp_frame[i++] == 0 && frame.inp_frame[i++] == 0 &&
                        (frame.inp_frame[i++] == 1 ||
                            (frame.inp_frame[2] == 0 && frame.inp_frame[i++] == 1))) {

                    // For 00 00 01, i ends at 3. For 00 00 00 01, the third test fails with i
                    // already at 3, then bytes 2 and 3 match and i ends at 4.
                    byte[] parms = new byte[frame.size - i];
                    System.arraycopy(frame.inp_frame, i, parms, 0, parms.length);
                    decodedSPS = new SPSParser(parms);
                } else {
                    Logger.log_assert(false, "FIXME:: Magic not found in SPS unlikely");
                }

            }
            return decodedSPS;
        }

        /**
         * Once stopped, every frame is freed. A video writer without a renderer drops frames until
         * an SPS parses, then builds the decoder at that size; an audio writer builds its renderer
         * from its first frame. startPusher runs inside this lock, which block releases while it
         * waits.
         */
        public void pushData(InputFrame frame){
            synchronized (queue){
                boolean dropFrame = !isRunning();


                if(isRunning()){
                    if(frame.isVideoFrame()) {

                        if(renderer == null) {

                            SPSParser decodedSPS = getParsedSPS(frame);


                            dropFrame = !(decodedSPS != null);

                            if(!dropFrame) {
                                Logger.log_info(this.getName() + ":: Creating Renderer for playback");

                                renderer = new VideoRenderer(Player.this, decodedSPS.getWidth(), decodedSPS.getHeight(), displaySurface);
                                startPusher();

                                playerCallback.onVideoSizeChanged(decodedSPS.getWidth(), decodedSPS.getHeight());
                            }
                        }
                    }
                    else if(frame.isAudioFrame()){
                    	if(renderer == null) {
                    		Logger.log_info(this.getName() + ":: Creating Renderer for playback");

                    		renderer = new AudioRenderer(Player.this, samplingRate, channelCount);
                    		startPusher();
                    	}
                    }
                }

                if(!dropFrame){
                    queue.add(frame);

                    lastTimestamp = frame.pts;

                    // Audio wakes run only after enough data is buffered. Video wakes it when the
                    // piece that completes a picture arrives.
                    if((frame.isAudioFrame() && getBuffering() >= getUpperThreshold()) ||
                       (frame.isVideoFrame() && frame.frame_complete))
                        unblock();
                }
                else {
                    frame.free();
                }
            }
        }

        /**
         * Each pass takes a decoder input buffer and gathers queued pieces into currentFrame until
         * one marks frame_complete. It then copies them into the buffer and queues it with a flag
         * and timestamp.
         */
        @Override
        public void run() {

            Logger.log_info("****** " + getName() + " Thread Started ********");

            boolean wait = true;
            
            // The renderer must be processing before the unblock below releases startPusher's
            // caller.
            renderer.startProcessing();

            Logger.log_warn(getName() + ":: SYNC::: Unblock Thread Starting Pusher");
            unblock();

            ByteBuffer[] inputBuffers = renderer.getDecoder().getInputBuffers();
            Vector<InputFrame> currentFrame = new Vector<InputFrame>();

            while(isRunning()){
                // Timeout -1 blocks until an input buffer is free; this happens outside the queue
                // lock, so pushData can keep queuing.
                int inputBufferIndex = renderer.getDecoder().dequeueInputBuffer(-1);
                if(inputBufferIndex != -1){
                    ByteBuffer currentBuffer = inputBuffers[inputBufferIndex];
                    currentBuffer.clear();
                    currentBuffer.position(0);
                    synchronized (queue) {

                        boolean restartDecoder = false;
                        boolean frameComplete = false;
                        while(!frameComplete && isRunning()) {
                            // MediaCodec.flush invalidates the dequeued index, so restartDecoder
                            // makes the outer loop fetch a new one instead of queuing this one.
                            if(isFlushing) {
                                Logger.log_error(getName() + " Processing flush");
                                renderer.getDecoder().flush();
                                freeQueue(queue);
                                freeQueue(currentFrame);
                                isFlushing = false;

                                restartDecoder = true;

                                Logger.log_error(getName() + " Flush completed");
                                unblock();
                                break;
                            }

                            InputFrame frame = queue.isEmpty() ? null : queue.elementAt(0);

                            // wait starts true, so the first pass parks until pushData's first
                            // wake-up even if frames are already queued. Paused audio keeps
                            // parking until play, pause or a push wakes it.
                            if(frame == null || wait ||
                                    (renderer instanceof AudioRenderer &&
                                    !((AudioRenderer) renderer).isPlaying())) {
                                wait = false;
                                try {
                                	if(renderer instanceof AudioRenderer &&
                                			((AudioRenderer) renderer).isPlaying()) {
                                		playerCallback.update(true);
                                	}

                                    queue.wait();
                                    
                                    if(renderer instanceof AudioRenderer &&
                                    		((AudioRenderer) renderer).isPlaying()) {
                                    	playerCallback.update(false);
                                    }
                                } catch (InterruptedException e) {
                                    Logger.log_exception(e);
                                }
                                continue;
                            }
                            else if(frame.isVideoFrame()) {

                                // A new SPS resizes the decoder. Without adaptive playback, this
                                // buffer carries end of stream and canRender drops frames during
                                // the restart. The SPS frame stays queued and, now matching the
                                // held SPS, passes through on the next pass.
                                SPSParser decodedSPS = getParsedSPS(frame);

                                if(decodedSPS != null){
                                    ((VideoCodec) renderer.getDecoder()).setParameter(
                                            decodedSPS.getWidth(), decodedSPS.getHeight(),
                                            -1, -1, -1, -1, -1);

                                    Logger.log_assert(currentFrame.isEmpty(),
                                            "Current Frame Queue must be empty as in its new SPS. Previous all frames must have been queued to decoder");

                                    playerCallback.onVideoSizeChanged(decodedSPS.getWidth(), decodedSPS.getHeight());

                                    if(!renderer.getDecoder().adaptivePlayback()) {
                                        Logger.log_error("Adaptive playback unsupported hence restarting codec to coninue");
                                        renderer.getDecoder().queueInputBuffer(inputBufferIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                                        disablePlayback();
                                        renderer.getDecoder().restart();
                                        enablePlayback();
                                        // Refetched so that indices from the restarted decoder map
                                        // to its current buffers.
                                        inputBuffers = renderer.getDecoder().getInputBuffers();

                                        restartDecoder = true;
                                        break;
                                    } else {
                                        Logger.log_info("Adaptive playback supported so media codec will handle it for us");
                                    }
                                }
                            }

                            // Pieces move from queue to currentFrame in order, and a piece marked
                            // frame_complete ends the picture.
                            currentFrame.add(frame);
                            frameComplete = frame.frame_complete;

                            queue.remove(0);
                        }

                        if(restartDecoder)
                            continue;
                    }

                    long timestamp = 0;
                    long absoluteTimestamp = -1;
                    int bufferFlag = 0;
                    int sizeCopied = 0;
                    
                    if(isRunning()) {
                    	while (!currentFrame.isEmpty()) {
                    		InputFrame arg = currentFrame.remove(0);

	                        // A piece that does not fit clears the buffer and discards the rest of
	                        // the picture. The buffer is still queued below with size 0 and flag
	                        // 0, so its index goes back to the decoder.
	                        if(arg.size < 0 || arg.size > currentBuffer.remaining()) {
	                            Logger.log_error(getName() + ":: Frame of size " + arg.size
	                                    + " does not fit decoder input buffer (remaining = "
	                                    + currentBuffer.remaining() + "), dropping frame");
	                            arg.free();
	                            freeQueue(currentFrame);
	                            currentBuffer.clear();
	                            sizeCopied = 0;
	                            bufferFlag = 0;
	                            break;
	                        }
	
	                        // Only the first config or IDR piece of a picture sets the flag,
	                        // because each test needs bufferFlag still 0.
	                        if(arg.isVideoFrame() && bufferFlag == 0 && (arg.flags == NAL_TYPE_SPS || arg.flags == NAL_TYPE_PPS))
	                            bufferFlag = MediaCodec.BUFFER_FLAG_CODEC_CONFIG;
	                        else if(arg.isVideoFrame() && bufferFlag == 0 && arg.flags == NAL_TYPE_CODED_SLICE_OF_IDR_PICTURE)
	                            bufferFlag = MediaCodec.BUFFER_FLAG_KEY_FRAME;
	
	                        currentBuffer.put(
	                                arg.inp_frame,
	                                arg.offset,
	                                arg.size);
	
	                        sizeCopied += arg.size;
	                        // Taken from the last copied piece and scaled by 1000/90; for example,
	                        // pts 900 gives 10000.
	                        timestamp = arg.pts * 1000/90;
	
	                        if(arg.isAudioFrame() )
	                        	absoluteTimestamp = arg.absolutePts;
	
	                        if(arg.isVideoFrame()) {
	                            Logger.log_assert(
	                                    (currentBuffer.get(0) == 0 && currentBuffer.get(1) == 0 &&
	                                            (currentBuffer.get(2) == 1 ||
	                                                    (currentBuffer.get(2) == 0 && currentBuffer.get(3) == 1))),
	                                    "FIXME::Frame doesnt start with magic byte");
	                        }
	
	                        // Checks that the pieces of a completed picture add up to its
	                        // frame_size and that the completing piece was the last one gathered.
	                        Logger.log_assert(!arg.frame_complete ||
	                                sizeCopied == arg.frame_size, "FIXME:: Invalid state -> FrameComplete = "
	                                + arg.frame_complete + " sizeCopied = " + sizeCopied
	                                + " frame.frame_size = " + arg.frame_size);
	
	                        Logger.log_assert(!arg.frame_complete || currentFrame.isEmpty(), "FIXME:: Invalid state -> FrameComplete = "
	                                + arg.frame_complete + " Packet count = " + currentFrame.size());
	
	                        arg.free();
                    	}
                    }

                    if(isRunning()){
                        // The flag becomes end of stream only if a stop lands between the two
                        // isRunning checks.
                        renderer.getDecoder().queueInputBuffer(inputBufferIndex, 0, sizeCopied, timestamp, isRunning() ? bufferFlag : MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                    }

                    // Keep the previous value when no audio frame was queued
                    lastQueuedAudioTimestamp = (absoluteTimestamp >= 0?absoluteTimestamp:lastQueuedAudioTimestamp);
                }
                else {
                	Logger.log_error(getName() + ":: Decoder input buffer unavailable. FIXME::");
                }

            	checkBufferingControl();                
            }

            // On exit this thread stops the decoder and frees both frame lists and the held SPS.
            renderer.stopPrecessing();

            freeQueue(currentFrame);
            freeQueue(queue);

            if(sps != null)
                sps.free();

            Logger.log_info("****** " + getName() + " Thread Stopped ********");
        }
    }
}
