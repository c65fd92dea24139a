/*
 * Keeps the video size, optional maximum size, frame rate, key-frame interval and bit rate in the
 * inherited MediaFormat. setParameter runs from the constructor and may be called again later.
 * Each call logs the format before and after the update, and the getters read the same keys back.
 */
package com.evnetia.codecs.video;

import android.media.MediaFormat;

import com.evnetia.codecs.Codec;
import com.evnetia.codecs.CodecCallback;
import com.evnetia.sdk.Logger;

public abstract class VideoCodec extends Codec {
    
    protected VideoCodec(String name, CodecCallback callback, int width, int height, int maxWidth, int maxHeight, int fps, int keyFrameInterval, int bitRate) {
        super(name, callback);
        setParameter(width, height, maxWidth, maxHeight, fps, keyFrameInterval, bitRate);
    }
    
    public void setParameter(int width, int height, int maxWidth, int maxHeight, int fps, int keyFrameInterval, int bitRate) {
        // On the first call, made from the constructor, these keys are not set yet, so the read
        // fails and logParameters swallows the failure.
        logParameters("Old");
        Logger.log_debug(getName() + ":: Video Parameter Requested:: Width = " + width + " Height = " + height + " maxWidth = " + maxWidth + " maxHeight = " + maxHeight + " frameRate = " + fps + " Key frame interval = " + keyFrameInterval + " Bit Rate = " + bitRate);

        setBitRate(bitRate);

        format.setInteger(MediaFormat.KEY_WIDTH, width);
        format.setInteger(MediaFormat.KEY_HEIGHT, height);
        // A max size of zero or less, or a negative fps or key-frame interval, means the key is
        // skipped. Any earlier value then stays, so passing -1 on a later call does not clear it.
        if (maxWidth > 0) {
            format.setInteger(MediaFormat.KEY_MAX_WIDTH, maxWidth);
        }
        if (maxHeight > 0) {
            format.setInteger(MediaFormat.KEY_MAX_HEIGHT, maxHeight);
        }
        if (fps >= 0) {
            format.setInteger(MediaFormat.KEY_FRAME_RATE, fps);
        }

        if (keyFrameInterval >= 0) {
            format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, keyFrameInterval);
        }

        logParameters("New");
    }

    public int getWidth() {
        return format.getInteger(MediaFormat.KEY_WIDTH);
    }
    
    public int getHeight() {
        return format.getInteger(MediaFormat.KEY_HEIGHT);
    }
    
    public int getFrameRate() {
        return format.getInteger(MediaFormat.KEY_FRAME_RATE);
    }
    
    public int getKeyFrameInterval() {
        return format.getInteger(MediaFormat.KEY_I_FRAME_INTERVAL);
    }

    public int getMaxWidth() {
        return format.getInteger(MediaFormat.KEY_MAX_WIDTH);
    }
    
    public int getMaxHeight() {
        return format.getInteger(MediaFormat.KEY_MAX_HEIGHT);
    }
    
    @Override
    protected void logParameters(String switchType) {
        try {
        	// Logging stops at the first missing key, for example the frame rate on a decoder
        	// built with fps -1.
        	Logger.log_info(switchType + " Video Parameter:: Width = " + getWidth() + " Height = " + getHeight() + " FPS = " + getFrameRate() + " Key frame interval = " + getKeyFrameInterval() + " Bitrate = " + getBitRate());
        } catch (Exception ex) {
            //log has failed
        }
    }
}
