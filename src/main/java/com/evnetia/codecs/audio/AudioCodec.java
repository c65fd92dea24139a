/*
 * Stores the audio sample rate, channel count and bit rate in the inherited MediaFormat and reads
 * them back for callers and logging. The constructor writes these values before a subclass adds
 * its MIME type and profile, so subclasses only add keys on top of them.
 */
package com.evnetia.codecs.audio;

import android.media.MediaFormat;

import com.evnetia.codecs.Codec;
import com.evnetia.codecs.CodecCallback;
import com.evnetia.sdk.Logger;

public abstract class AudioCodec extends Codec {
    
    protected AudioCodec(String name, CodecCallback callback, int samplingRate, int channelCount, int bitRate) {
        super(name, callback);
        setParameter(samplingRate, channelCount, bitRate);
    }
    
    /**
     * This runs from the base constructor. Values are stored exactly as given, with no range
     * checks or rounding.
     */
    protected void setParameter(int samplingRate, int channelCount, int bitRate) {
        Logger.log_debug("Audio Parameters requested:: samplerate = " + samplingRate + " Channel count = " + channelCount + " Bit rate = " + bitRate);
        
        setBitRate(bitRate);
        format.setInteger(MediaFormat.KEY_SAMPLE_RATE, samplingRate);
        format.setInteger(MediaFormat.KEY_CHANNEL_COUNT, channelCount);

        Logger.log_warn("Chosen Audio Parameter:: Sampling Rate = " + samplingRate + " Channel Count = " + channelCount + " Bit rate = " + bitRate);
    }

    public int getSamplingRate() {
        return format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
    }
    public int getChannelCount() {
        return format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
    }
    
    @Override
    protected void logParameters(String switchType) {
        // getInteger throws when a key is absent, so a failed read drops only this log line and
        // does not reach the caller.
        try {
        	Logger.log_info(switchType + "::Audio Parameter:: Sampling rate = " + getSamplingRate() + " Channel Count = " + getChannelCount() + " BitRate = " + getBitRate());
        } catch (Exception ex) {
            //log has failed
        }
    }
    
}
