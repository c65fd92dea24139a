/*
 * Configures an H.264 decoder that can decode straight to a display surface, and asks a renderer
 * callback whether each decoded buffer may be rendered. Both constructors fix the maximum size and
 * pass -1 for frame rate and key-frame interval, so those keys stay unset. The second constructor
 * also picks a color format based on the surface and copies the parameter sets from a given
 * format.
 */
package com.evnetia.codecs.video.avc;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.view.Surface;

import com.evnetia.codecs.CodecCallback;
import com.evnetia.codecs.video.VideoCodec;
import com.evnetia.player.RendererCallback;
import com.evnetia.sdk.Logger;

public class AVCDecoder extends VideoCodec {
    
    private Surface displaySurface;
    /**
     * This is consulted for every output buffer through canRender, so it must be non-null.
     */
    private RendererCallback renderCallback;
    
    public AVCDecoder(CodecCallback codecCallback, RendererCallback renderCallback, int width, int height, Surface displaySurface) {
        super(AVCDecoder.class.getName(), codecCallback, width, height, 1980, 1080, -1, -1, -1);
        this.displaySurface = displaySurface;
        this.renderCallback = renderCallback;
        format.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_VIDEO_AVC);
    }
    
    public AVCDecoder(CodecCallback codecCallback, RendererCallback renderCallback, int width, int height, Surface displaySurface, MediaFormat encoderFormat) {
        super(AVCDecoder.class.getName(), codecCallback, width, height, 1980, 1080, -1, -1, -1);
        this.displaySurface = displaySurface;
        this.renderCallback = renderCallback;
        format.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_VIDEO_AVC);
        
        if (displaySurface != null) {
            // With a surface, the surface color format lets frames decode directly onto it.
            // Without one, output comes as YUV420 semi-planar byte buffers.
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        } else {
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
        }
        
        //Set the SPS/PPS taken from the given format
        format.setByteBuffer("csd-0", encoderFormat.getByteBuffer("csd-0"));
        format.setByteBuffer("csd-1", encoderFormat.getByteBuffer("csd-1"));
        Logger.log_info("our format = " + format.toString());
    }

    @Override
    protected boolean isAudio() {
        return false;
    }

    @Override
    protected int getFlag() {
        return 0;
    }

    @Override
    protected Surface getDisplaySurface() {
        return displaySurface;
    }

    @Override
    protected MediaCrypto getCrypto() {
        return null;
    }
    
    @Override
    protected boolean canRender(MediaCodec.BufferInfo info) {
        // The render decision for each output buffer is delegated entirely to the
        // RendererCallback.
        return renderCallback.canRender(info);
    }
}
