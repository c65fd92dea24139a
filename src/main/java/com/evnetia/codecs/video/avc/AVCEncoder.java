/*
 * Configures an H.264 encoder from size, frame rate, key-frame interval and bit rate, with no
 * maximum size set. The input color format depends on whether frames arrive through an input
 * surface or as YUV420 semi-planar buffers. It configures with the encode flag and supplies no
 * output surface, crypto or rendering.
 */
package com.evnetia.codecs.video.avc;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.view.Surface;

import com.evnetia.codecs.CodecCallback;
import com.evnetia.codecs.video.VideoCodec;

public class AVCEncoder extends VideoCodec {
    
    public AVCEncoder(CodecCallback callback, int width, int height, int fps, int iFrameInterval, int bitrate, boolean needsEGLRendering) {
        // Passing -1 for max width and height leaves those keys unset on the encoder.
        super(AVCEncoder.class.getName(), callback, width, height, -1, -1, fps, iFrameInterval, bitrate);
        format.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_VIDEO_AVC);
        
        if (needsEGLRendering) {
            // Input frames are supplied through an encoder input surface
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        } else {
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
        }
    }

    @Override
    protected boolean isAudio() {
        return false;
    }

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
