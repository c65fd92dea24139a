/*
 * Configures an AAC-LC encoder by adding the AAC MIME type and the LC profile to the shared audio
 * keys. It configures with the encode flag, adds no codec-specific data, and supplies no surface,
 * no crypto and no renderable output.
 */
package com.evnetia.codecs.audio.aac;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.view.Surface;

import com.evnetia.codecs.CodecCallback;
import com.evnetia.codecs.audio.AudioCodec;

public class AACEncoder extends AudioCodec {
    
    public AACEncoder(CodecCallback callback, int samplingRate, int channelCount, int bitRate) {
        super(AACEncoder.class.getName(), callback, samplingRate, channelCount, bitRate);
        
        //FIXME: Why are we hard coding the AAC profile here??
        format.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_AUDIO_AAC);
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC); //set the profile
    }

    @Override
    protected boolean isAudio() {
        return true;
    }

    /**
     * CONFIGURE_FLAG_ENCODE makes MediaCodec create an encoder rather than a decoder for this
     * format.
     */
    @Override
    protected int getFlag() {
        return MediaCodec.CONFIGURE_FLAG_ENCODE;
    }

    @Override
    protected Surface getDisplaySurface() {
        return null;
    }

    @Override
    protected MediaCrypto getCrypto() {
        return null;
    }
    
    @Override
    protected boolean canRender(MediaCodec.BufferInfo info) {
        return false;
    }
    
}
