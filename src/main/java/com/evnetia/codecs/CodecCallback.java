/*
 * Receives a codec's output data, output format changes and measured bitrate, each tagged with
 * whether the codec handles audio.
 */
package com.evnetia.codecs;

import android.media.MediaCodec;
import android.media.MediaFormat;

import java.nio.ByteBuffer;

public interface CodecCallback {

    public void bitRateChanged(boolean isAudio,int bitrate);
    public void dataReceived(boolean isAudio,ByteBuffer buf, MediaCodec.BufferInfo info);
    public void formatChanged(boolean isAudio,MediaFormat outputFormat);


}
