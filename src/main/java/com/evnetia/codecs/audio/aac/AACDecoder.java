/*
 * Configures an AAC-LC decoder for raw AAC frames. Besides the shared audio keys, it builds the
 * two-byte codec-specific data (csd-0) from the sample rate and channel count. It reports no
 * display surface, no crypto, no configure flags and no renderable output.
 */
package com.evnetia.codecs.audio.aac;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.view.Surface;

import com.evnetia.codecs.CodecCallback;
import com.evnetia.codecs.audio.AudioCodec;
import com.evnetia.sdk.Logger;

import java.nio.ByteBuffer;

public class AACDecoder extends AudioCodec {
    
    public AACDecoder(CodecCallback callback, int samplingRate, int channelCount, int bitRate) {
        super(AACDecoder.class.getName(), callback, samplingRate, channelCount, bitRate);
        format.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_AUDIO_AAC);
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC); //set the profile
        
        int conf = 0;
        
        conf = getAudioConfig(samplingRate, channelCount);
        Logger.log_error("CSDDDDDDDDDDDDDD = " + conf);
        // The 16-bit config is split high byte first: for 44100 Hz stereo, conf is 0x1210, which
        // gives byte 0x12 followed by 0x10.
        byte a = (byte)((conf & 0xFF00) >> 8);
        byte b = (byte)(conf & 0x00FF);
        byte[] CSD = {a, b};
        
        for (int i = 0; i < CSD.length; i++) {
            Logger.log_error("Byte[" + i + "] = " + Integer.toHexString(CSD[i]));
        }
        ByteBuffer buf = ByteBuffer.wrap(CSD);
        format.setByteBuffer("csd-0", buf);
    }

    @Override
    protected boolean isAudio() {
        return true;
    }

    @Override
    protected int getFlag() {
        return 0;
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
    
    /**
     * Packs an AudioSpecificConfig: 5 bits of object type, 4 bits of sampling-frequency index and
     * 4 bits of channel configuration, followed by three single-bit flags.
     */
    private int getAudioConfig(int SampleRate, int NumOfChannels) {
        int SampleRateValue = 0;

        // Maps the rate to its standard AAC frequency index. Any rate that is not listed falls to
        // the default and gets index 0, the same as 96000.
        switch(SampleRate) {
        case 96000:
        	SampleRateValue = 0 ;
            break;

        case 88200:
        	SampleRateValue = 1 ;
            break;

        case 64000:
        	SampleRateValue = 2 ;
            break;

        case 48000:
        	SampleRateValue = 3 ;
            break;

        case 44100:
        	SampleRateValue = 4 ;
            break;

        case 32000:
        	SampleRateValue = 5 ;
            break;

        case 24000:
        	SampleRateValue = 6 ;
            break;

        case 22050:
        	SampleRateValue = 7 ;
            break;

        case 16000:
        	SampleRateValue = 8 ;
            break;

        case 12000:
        	SampleRateValue = 9 ;
            break;

        case 11025:
        	SampleRateValue = 10 ;
            break;

        case 8000:
        	SampleRateValue = 11 ;
            break;

        case 7350:
        	SampleRateValue = 12 ;
            break;

        default:
        	SampleRateValue = 0 ;
            break;
        }

        // Object type 2 is AAC-LC, which matches the profile set in the constructor.
        int AudioObjectType = 2;
        // The channel count is used directly as the channel configuration, so only counts 0 to 15
        // fit its 4-bit field without running into the index bits.
        int ChannelConfigValue = NumOfChannels;
        int SamplingFreqValue = SampleRateValue;
        int FrameLengthFlagValue = 0;
        // 0 : DecodeThis(ES) - able to decode independent none-core coded audio
        // part.
        // 1 : HaveCore(ES) - having core part in its bitstream for hybrid decoder
        int DependsOnCoreCoderValue = 0;
        // Doesn't use Extension Flag
        int ExtensionFlagValue = 0;

        // For 44100 Hz stereo: 2<<11 = 4096, 4<<7 = 512 and 2<<3 = 16, with all flags 0, so the
        // result is 4624 (0x1210).
        int b = (AudioObjectType<<11) | (SamplingFreqValue<<7) | (ChannelConfigValue<<3) |
            (FrameLengthFlagValue<<2) | (DependsOnCoreCoderValue<<1) |
            (ExtensionFlagValue);

        return b;
    }
}
