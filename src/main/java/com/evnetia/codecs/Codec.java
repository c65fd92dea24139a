/*
 * Runs an Android MediaCodec encoder or decoder on its own looper thread, with subclasses
 * supplying the surface, crypto, configure flag, media type and render rule. The thread creates a
 * CodecReader as its handler callback, starts the codec, then polls output every 10 ms and hands
 * buffers to the CodecCallback. Callers feed input through getEmptyInputBuffer and
 * submitInputBuffer, and request restart and flush as messages to that looper. startProcessing,
 * restart and flush wait on this object's monitor until the codec thread calls unblock.
 */
package com.evnetia.codecs;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Surface;

import com.evnetia.sdk.Logger;

import java.nio.ByteBuffer;

public abstract class Codec  extends Thread
                             implements Runnable {

    public static final int PARAMETER_NONE = -1;

    /**
     * Created in startCodec and released and set to null in stopCodec, so the wrappers below can
     * only be used between those two calls.
     */
    protected MediaCodec       codec = null;

    /**
     * Input surface created for a video encoder whose format asks for surface color input; stays
     * null for decoders and audio.
     */
    private Surface codecSurface = null;
    /**
     * Filled by the subclass before start; setBitRate(int) writes its bit rate and getBitRate
     * reads it back.
     */
    protected MediaFormat      format = new MediaFormat();

    private CodecCallback dataCallback = null;

    /**
     * Set in run together with reader, so restart, flush, setBitRate and stopPrecessing depend on
     * startProcessing having run first.
     */
    private Handler handler = null;
    private CodecReader reader = null;

    /**
     * Cached after start; getEmptyInputBuffer indexes inputBuffers, and outputBuffers is refetched
     * when the codec reports INFO_OUTPUT_BUFFERS_CHANGED.
     */
    private ByteBuffer[] inputBuffers = null;
    private ByteBuffer[] outputBuffers = null;

    /**
     * Reused for every dequeued output buffer; its flags also decide whether the poll task reposts
     * itself.
     */
    private MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

    /**
     * Kilobits counted over the last interval of just over one second of encoder output
     * presentation time.
     */
    private int deliveredBitRate = 0;

    /**
     * Set only for video decoders, from the codec's adaptive playback feature.
     */
    private boolean isAdaptivePlaybackSupport = false;


    /**
     * Runs on the codec thread both as a repeating task that drains one output buffer per pass and
     * as the handler for restart and flush requests posted from other threads.
     */
    private class CodecReader implements Runnable, Handler.Callback {

        private static final int RESTART_CODEC = 0;
        private static final int FLUSH_CODEC = 1;


        /**
         * Delay in milliseconds between output polls, because dequeueOutputBuffer is called with a
         * zero timeout.
         */
        private static final int TIMEOUT_MSEC = 10;

        private long lastTime  = 0;
        private int size = 0;

        /**
         * Presentation time of the previous encoder output, -1 before the first one; used to stamp
         * codec config buffers.
         */
        private long lastTimestamp = -1;

        @Override
        public void run() {

            boolean isSuccess = true;

            String assertionMsg = null;


            // A zero timeout returns at once with an index or an INFO_ code, so the looper is
            // never held here and queued messages still get served.
            int outIndex = dequeueOutputBuffer(bufferInfo, 0);
            if (outIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                // no output available yet; poll again later
            } else if (outIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                Logger.log_warn("Output format of " + getName() + " Changed to " + codec.getOutputFormat().toString());
                dataCallback.formatChanged(isAudio(), codec.getOutputFormat());
            } else if (outIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                Logger.log_warn("Output buffers modified lets update ourself");
                // Indexes refer to the new array from now on, so it is refetched before any later
                // outIndex is used.
                outputBuffers = getOutputBuffers();
            } else if (outIndex >= 0) {
                {
                    assertionMsg = null;

                    ByteBuffer outputBuf = outputBuffers[outIndex];
                    // Limits the buffer to the valid bytes; for example offset 16 and size 4096
                    // give position 16 and limit 4112.
                    if(outputBuf != null) {
                        outputBuf.position(bufferInfo.offset);
                        outputBuf.limit(bufferInfo.offset + bufferInfo.size);
                    }

                    // Matches only when flags is the end-of-stream flag alone; such a buffer is
                    // logged, not delivered, and released without rendering.
                    if (bufferInfo.flags == MediaCodec.BUFFER_FLAG_END_OF_STREAM) {
                        Logger.log_info(getName() + " :: EOS received... must be breaking from loop");
                    } else if(codec.getCodecInfo().isEncoder()) {
                        // Codec config buffers after the first output reuse the previous output's
                        // timestamp instead of their own.
                        if((bufferInfo.flags == MediaCodec.BUFFER_FLAG_CODEC_CONFIG) && (lastTimestamp != -1)){
                            bufferInfo.presentationTimeUs = lastTimestamp;
                        }

                        dataCallback.dataReceived(isAudio(), outputBuf, bufferInfo);

                        // Bits are summed until more than 1,000,000 microseconds of presentation
                        // time pass, then reported in kilobits and reset; 250,000 bytes in an
                        // interval give 2,000,000 bits and a reported 2000.
                        size += (bufferInfo.size * 8);
                        if ((bufferInfo.presentationTimeUs - lastTime) > (1000000)) {
                            Logger.log_error((isAudio()?"Audio":"Video") + " Requested bitrate = " + getBitRate() + " Delivered = " + size);
                            lastTime = bufferInfo.presentationTimeUs;
                            deliveredBitRate = size/1000;
                            dataCallback.bitRateChanged(isAudio(), deliveredBitRate );
                            size = 0;
                        }

                        if(lastTimestamp == -1) {
                            lastTimestamp = bufferInfo.presentationTimeUs;
                        }

                        lastTimestamp = bufferInfo.presentationTimeUs;

                    } else if(getDisplaySurface() == null) {

                        // A decoder without a display surface hands decoded bytes to the callback;
                        // with a surface, output reaches the screen only through
                        // releaseOutputBuffer.
                        dataCallback.dataReceived(isAudio(), outputBuf, bufferInfo);
                    }
                    // Every dequeued index goes back to the codec here; it is rendered only when
                    // not end of stream and the subclass's canRender allows it.
                    releaseOutputBuffer(outIndex, (bufferInfo.flags != MediaCodec.BUFFER_FLAG_END_OF_STREAM) && canRender(bufferInfo));

                }
            } else {
                // Reached on any other negative return code; the assertion below reports it.
                assertionMsg  = getName() + ":: FIXME:: Failed to get Output buffer... Unlikely" ;
                isSuccess = false;
            }

            Logger.log_assert(isSuccess,assertionMsg);

            // After an end-of-stream buffer polling stops, and only a new start posts this task
            // again.
            if(bufferInfo.flags != MediaCodec.BUFFER_FLAG_END_OF_STREAM) {
                handler.postDelayed(this, TIMEOUT_MSEC);
            }
        }

        /**
         * Serves messages posted by restartCodec and flush on the codec thread; any other message
         * code throws.
         */
        @Override
        public boolean handleMessage(Message msg) {

            boolean retVal = false;

            switch (msg.what) {

                case RESTART_CODEC:
                    retVal = true;
                    restart();
                    break;

                case FLUSH_CODEC:
                    retVal = true;
                    codec.flush();
                    // Wakes the caller blocked in Codec.flush; a restart's caller is woken by
                    // startCodec instead.
                    unblock();
                    break;

                default:
                    throw new RuntimeException();

            }

            return retVal;
        }


        /**
         * Resets the bitrate window, starts the codec with the subclass's surface, crypto and
         * flag, then schedules the first output poll.
         */
        public void start(){

            lastTime  = 0;
            size = 0;
            startCodec(getDisplaySurface(), getCrypto(), getFlag());
            handler.postDelayed(this, TIMEOUT_MSEC);

        }

        public void stop(){
            stopCodec();
        }

        /**
         * Releases and recreates the codec, so a changed format or display surface is read again.
         */
        public void restart(){
            stop();
            start();
        }

        /**
         * Applies the bit rate currently stored in format to the running codec without restarting
         * it.
         */
        public void setBitrate() {
            Bundle bundle = new Bundle();
            Logger.log_error("SEtting bitrate on encodder = " + getBitRate());
            bundle.putInt(MediaCodec.PARAMETER_KEY_VIDEO_BITRATE, getBitRate());
            codec.setParameters(bundle);
        }

        /**
         * Dropping a still-pending request first means repeated calls leave at most one restart
         * queued.
         */
        public void restartCodec(){
            handler.removeMessages(RESTART_CODEC);
            handler.sendEmptyMessage(RESTART_CODEC);
        }

        public void flush(){
            handler.removeMessages(FLUSH_CODEC);
            handler.sendEmptyMessage(FLUSH_CODEC);
        }

    }

    /**
     * Subclass hooks; the surface, crypto and flag are read on each codec start, and
     * getDisplaySurface and canRender also while output buffers are handled.
     */
    protected abstract Surface getDisplaySurface();
    protected abstract boolean canRender(MediaCodec.BufferInfo bufferInfo);
    protected abstract MediaCrypto getCrypto();
    protected abstract int getFlag();
    protected abstract boolean isAudio();
    protected abstract void logParameters(String tag);


    /**
     * Only names the thread and stores the callback; nothing runs until startProcessing.
     */
    protected Codec(String threadName, CodecCallback cb){
        setName(threadName);
        this.dataCallback = cb;
    }

    public CodecCallback getCallback(){
        return dataCallback;
    }

    /**
     * The looper must be prepared before the Handler is created; Looper.loop blocks until
     * stopPrecessing quits it, after which the codec is stopped on this same thread.
     */
    @Override
    public void run() {

        Logger.log_info("************* Starting " + getName() + " ******************");

        Looper.prepare();

        this.handler = new Handler((reader = new CodecReader()));

        reader.start();

        Looper.loop();

        reader.stop();


        Logger.log_info("############## Stopped " + getName() + " ##################");

    }

    /**
     * CONFIGURE_FLAG_ENCODE selects an encoder and any other flag a decoder, both created from the
     * format's MIME type; creation failures are logged and rethrown as RuntimeException.
     */
    protected void startCodec(Surface surface, MediaCrypto crypto, int flag){



        if(flag == MediaCodec.CONFIGURE_FLAG_ENCODE) {
            try {
                codec = MediaCodec.createEncoderByType(format.getString(MediaFormat.KEY_MIME));
            } catch (Exception e) {
                Logger.log_exception(e);
                throw new RuntimeException("Unable to create Encoder");
            }
            Logger.log_info("Starting codec with Parameter + " + format.toString());

            codec.configure(format, surface, crypto, flag);

            // MediaCodec requires createInputSurface after configure and before start.
            if(!isAudio() && (format.getInteger(MediaFormat.KEY_COLOR_FORMAT) == MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface)) {
                codecSurface = codec.createInputSurface();
            }
        }
        else {

            try {
                codec = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
            } catch (Exception e){
                Logger.log_exception(e);
                throw new RuntimeException("Unable to create Decoder");
            }

            if(!isAudio()){
                isAdaptivePlaybackSupport = codec.getCodecInfo().getCapabilitiesForType(format.getString(MediaFormat.KEY_MIME)).isFeatureSupported(MediaCodecInfo.CodecCapabilities.FEATURE_AdaptivePlayback);
            }
            Logger.log_info(getName() + "::Starting codec with Parameter + " + format.toString());
            codec.configure(format, surface, crypto, flag);
        }

        codec.start();

        // Buffer arrays are fetched only after start, when the codec can provide them.
        inputBuffers = getInputBuffers();
        outputBuffers = getOutputBuffers();
        Logger.log_warn("Component started:: " + codec.getName());

        // Releases the thread waiting in startProcessing or restart.
        unblock();

    }

    /**
     * Flushes, stops and releases the codec and leaves codec null, so no wrapper may be called
     * until the next start.
     */
    protected void stopCodec(){

        Logger.log_info("Stopping codec " + getName());
        codec.flush();
        codec.stop();

        inputBuffers = null;

        codec.release();
        codec = null;

        Logger.log_warn("Stopped codec " + getName());

    }

    /**
     * Negative values leave the format unchanged; a new rate reaches a running codec only through
     * setBitRate() or a restart.
     */
    protected void setBitRate(int bitRate) {
        if(bitRate >= 0) {
            format.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
        }
    }


    //Input Processing Methods
    public ByteBuffer[] getInputBuffers() {
        return codec.getInputBuffers();
    }

    public int dequeueInputBuffer(long timeoutUs) {
        return codec.dequeueInputBuffer(timeoutUs);
    }

    public void queueInputBuffer(int index, int offset, int size, long presentationTimeUs, int flags) {
        codec.queueInputBuffer(index, offset, size, presentationTimeUs, flags);
    }


    //Output Processing Methods
    public ByteBuffer[] getOutputBuffers() {
        return codec.getOutputBuffers();
    }

    public int dequeueOutputBuffer(MediaCodec.BufferInfo bufferInfo, long timeoutUs) {
        return codec.dequeueOutputBuffer(bufferInfo, timeoutUs);
    }

    public void releaseOutputBuffer(int index, boolean render) {
        codec.releaseOutputBuffer(index, render);
    }

    /**
     * Non-blocking: on success sets the index and a cleared buffer ready for writing, otherwise
     * index -1 and a null buffer, which callers must check.
     */
    public void getEmptyInputBuffer(BufferDetails bufferDetails) {
        int index = codec.dequeueInputBuffer(0);
        if (index >= 0) {
            bufferDetails.setBufferIndex(index);
            bufferDetails.setDataBuffer(inputBuffers[index]);
            bufferDetails.getDataBuffer().clear();
            bufferDetails.getDataBuffer().position(0);
        }
        else {
            bufferDetails.setBufferIndex(-1);
            bufferDetails.setDataBuffer(null);
        }
    }

    /**
     * Must follow a successful getEmptyInputBuffer; end of stream queues an empty buffer with the
     * end-of-stream flag, otherwise size bytes from offset 0 with the pts, and the record is
     * cleared afterwards.
     */
    public void submitInputBuffer(BufferDetails bufferDetails){
        if(bufferDetails.isEos()){
            codec.queueInputBuffer(bufferDetails.getBufferIndex(),0,0,0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
        } else {
            codec.queueInputBuffer(bufferDetails.getBufferIndex(), 0, bufferDetails.getSize(), bufferDetails.getPts(), 0);
        }
        bufferDetails.setBufferIndex(-1);
        bufferDetails.setDataBuffer(null);
    }

    public MediaFormat getOutputFormat (){
        return codec.getOutputFormat();
    }

    /**
     * Returns -1 when the format holds no bit rate, since getInteger throws in that case.
     */
    public int getBitRate(){

        int bitRate = -1;

        try{
            bitRate = format.getInteger(MediaFormat.KEY_BIT_RATE);
        } catch (Exception e) {
        }

        return bitRate ;
    }

    public Surface getCodecSurface() {
        return codecSurface;
    }

    /**
     * Holding the monitor across start and wait keeps the codec thread's unblock from running
     * before this thread is waiting.
     */
    public void startProcessing()
    {
        synchronized(this) {
            start();
            block();
        }
    }

    /**
     * Posts a restart to the codec thread and waits until the new codec's startCodec calls
     * unblock.
     */
    public void restart()
    {
        synchronized(this) {
            reader.restartCodec();
            block();
        }
    }

    public void setBitRate()
    {
        reader.setBitrate();
    }

    /**
     * quitSafely lets messages already due run and then ends Looper.loop, so run stops the codec
     * before join returns.
     */
    public void stopPrecessing()
    {
        handler.getLooper().quitSafely();
        try {
            Logger.log_info(getName()+":: Trying to join");
            join();
            Logger.log_info(getName()+":: Joined");
        }catch (InterruptedException ex){
            Logger.log_exception(ex);
        }
    }

    /**
     * Waits on this object's monitor until unblock; an interrupt is logged and returns early.
     */
    public void block(){
        synchronized(this) {
            try {
                wait();
            } catch (InterruptedException ex){
                Logger.log_exception(ex);
            }
        }
    }

    public void unblock() {
        synchronized(this) {
            notifyAll();
        }
    }

    public boolean adaptivePlayback(){
        return isAdaptivePlaybackSupport;
    }

    public int getDeliveredBitRate(){
        return deliveredBitRate;
    }

    /**
     * Posts a flush to the codec thread and waits until it has flushed the codec and called
     * unblock.
     */
    public void flush(){
        synchronized(this) {
            reader.flush();
            block();
        }
    }
}
