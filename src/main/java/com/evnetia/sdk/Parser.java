/*
 * Shared base for stream demuxers: subclasses implement init, logHeader and demux, which reads a
 * DataInputStream and hands InputFrame objects to a DemuxerCallback. It also holds constants for
 * ADTS audio, H.264 NAL units, frame-type flags and MPEG transport-stream muxing. Its helpers come
 * in two groups. readBytes and getMagicSize consume big-endian fields and start codes from the
 * input. writeBytes, writeSectionHeader, setStreamEsDescrs and getCRC32 fill a caller-owned byte
 * array when building table sections. The write helpers take the offset by value and return a byte
 * count, so callers advance their own offset.
 */
package com.evnetia.sdk;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public abstract class Parser {

    public static final int SUCCESS = 0;
    public static final int FAILURE = -1;

    public static final int MEDIA_TYPE_AUDIO = 0;
    public static final int MEDIA_TYPE_VIDEO = 1;

    /**
     * Initialised false and assigned nowhere in this class, so debugMode() and dumpMode() return
     * false unless a subclass overrides those accessors.
     */
    private boolean ENABLE_DEBUG_MODE = false;
    private boolean ENABLE_DUMP_MODE = false;

    /**
     * Abstract setup hook; nothing in this class calls it, so the subclass or its creator decides
     * when it runs.
     */
    protected abstract void init();

    /**
     * This method is used to differentiate the inner demuxers used in
     * Monsoon
     */
    protected abstract void logHeader();

    /**
     * This method is responsible for demux services.
     * As per the PID and packet type demuxer will
     * forward the InputFrames to DemuxerCallback
     *
     * @param in is a DataInputStream stream from raw host app
     */
    protected abstract long demux(DataInputStream in) throws IOException;

    /**
     * This interface should be implemented by
     * the app that want to receive transport
     * streams using monsoonlib.
     */
    public interface DemuxerCallback{
        /**
          * This method is called by Demuxer implementation
          *
          * @param  input is a InputFrame that demuxer collects
          *         and forwards to the callback
          *
          * @return returns FAILURE on failure, 0 for SUCCESS
          */
        int dataCallback(InputFrame input);

        /*
         * This method allows waiting as threads putting in
         * to callback may overshoot causing disruption to
         * the app
         *
         */
        void waitForSpace();

        /**
         *
         * This method returns the amount of data in the
         * downloader pool associated with the unitId.
         *
         * @param   isAudio indicates weather to get audio buffering amount
         * @return  returns the amount of data available in pool.
         *
         */
        long getCurrentBufferingAmount(boolean isAudio);

        /**
         * This method is used to notify revision to app
         * @param rev revision
         */
        void revisionChanged(int rev);

        /**
         * This method is used to set/override audio parameters
         * @param sampleRate
         * @param channelCount
         */
        void setAudioParams(int sampleRate, int channelCount);
     }

    /**
     * Masks pick bit fields out of a 16-bit word: 0xFFF0 covers the top twelve bits, 0x3C00 four
     * bits, 0x01C0 three bits and ADTS_CRC_BIT the lowest. 0xFFF0 is negative once cast to short,
     * so it sign-extends when widened to int.
     */
    public static final short ADTS_CHANNEL_MASK = (short) 0x01C0;
    public static final short ADTS_SAMPLING_MASK = (short) 0x3C00;
    public static final short ADTS_MAGIC_MASK = (short) 0xFFF0;
    public static final short ADTS_CRC_BIT = (short) 0x0001;
    /**
     * A header occupies 7 bytes, with 2 further bytes when a CRC is carried.
     */
    public static final int ADTS_HEADER_SIZE = 7;
    public static final int ADTS_HEADER_CRC_SIZE = 2;
    /**
     * These are the values readBytes returns for start codes. Three bytes 00 00 01 read as 1.
     * Three bytes 00 00 00 read as 0, and then a fourth byte 01 completes the 4-byte form.
     */
    private static final long MAGIC_NUMBER = 1;
    private static final long MAGIC_NUMBER_4_BYTES = 0;
    /**
     * Single-bit flags in a frame-type byte; isKeyFrame tests only HSI_FL_I_FRAME, and only when
     * NAL parsing is off.
     */
    public static final int HSI_FL_I_FRAME = 0x80;
    public static final int HSI_FL_P_FRAME = 0x40;
    public static final int HSI_FL_B_FRAME = 0x20;
    /**
     * A start code is at most 4 bytes, so the 5-byte NAL header size is a 4-byte start code plus
     * the one-byte NAL header.
     */
    protected static final int MAGIC_NUMBER_MAX_SIZE_IN_BYTES = 4;
    public static final int NAL_HEADER_SIZE_INCLUDING_MAGIC_NUMBER = 5;
    public static final int POOL_MONITORING_TICK = 10 * 1000;
    public static final int PACKET_SIZE_MAX = 1400;

    //NAL headers
    public static final int NAL_TYPE_UNSPECIFIED = 0;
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
    public static final int NAL_TYPE_END_OF_STREAM =  11;
    public static final int NAL_TYPE_FILLER_DATA =    12;
    public static final int NAL_TYPE_SPS_EXTENTION =   13;
    public static final int NAL_TYPE_CODED_SLICE_OF_AUXILIARY_PICTURE = 19;
    public static final int NAL_TYPE_FUA = 28;
    public static final int NAL_TYPE_FUB = 29;
    public static final int NAL_TYPE_INVALID = -1;

    /**
     * The low five bits of a NAL header byte hold the type and the other three bits are covered by
     * 0xE0; for 0x67, 0x67 & 0x1F = 7, which is NAL_TYPE_SPS.
     */
    public static final int NAL_TYPE_BIT_MASK = 0x1F;
    public static final int NAL_TYPE_ANTIBIT_MASK = 0xE0;


    // S - slice, I-frame P-Frame and B_FRAME
    public static final int I_FRAME  = 0x00;
    public static final int B_FRAME  = 0x80;
    public static final int P_FRAME  = 0x40;
    public static final int S_FRAME  = 0xC0; //Slice

    /**
     * Complementary int masks: 0xFFFFFF00 keeps the upper three bytes and 0xFF keeps the lowest
     * byte.
     */
    public static final int ANTI_THREE_BYTE_MAGIC_MASK = 0xFF;
    public static final int THREE_BYTE_MAGIC_MASK = 0xFFFFFF00;

    public static final int TS_PACKET_TYPE_PAT_PMT = 0;
    public static final int TS_PACKET_TYPE_AUDIO = 1;
    public static final int TS_PACKET_TYPE_VIDEO = 2;

    protected static final int CRC_SIZE = 0x4;
    /**
     * Stream id ranges are inclusive at both ends: audio runs 0xC0 to 0xDF and video 0xE0 to 0xEF.
     */
    protected static final int VIDEO_STREAM_ID_EXTENDED = 0xFD;
    protected static final int VIDEO_STREAM_ID_EXTENDED_ID = 0x60;
    protected static final int AUDIO_STREAM_ID_MIN = 0xC0;
    protected static final int AUDIO_STREAM_ID_MAX = 0xDF;
    protected static final int VIDEO_STREAM_ID_MIN = 0xE0;
    protected static final int VIDEO_STREAM_ID_MAX = 0xEF;
    /**
     * =================== TS PACKET MUXNER ======================
     */
    protected static final int TSMUX_PACKET_FLAG_NONE = 0,
            TSMUX_PACKET_FLAG_ADAPTATION = (1 << 0),
            TSMUX_PACKET_FLAG_DISCONT = (1 << 1),
            TSMUX_PACKET_FLAG_RANDOM_ACCESS = (1 << 2),
            TSMUX_PACKET_FLAG_PRIORITY = (1 << 3),
            TSMUX_PACKET_FLAG_WRITE_PCR = (1 << 4),
            TSMUX_PACKET_FLAG_WRITE_OPCR = (1 << 5),
            TSMUX_PACKET_FLAG_WRITE_SPLICE = (1 << 6),
            TSMUX_PACKET_FLAG_WRITE_ADAPT_EXT = (1 << 7),

            /* PES flags */
            TSMUX_PACKET_FLAG_PES_FULL_HEADER = (1 << 8),
            TSMUX_PACKET_FLAG_PES_WRITE_PTS = (1 << 9),
            TSMUX_PACKET_FLAG_PES_WRITE_PTS_DTS = (1 << 10),
            TSMUX_PACKET_FLAG_PES_WRITE_ESCR = (1 << 11),
            TSMUX_PACKET_FLAG_PES_EXT_STREAMID = (1 << 12);
    protected boolean debugMode() {
        return ENABLE_DEBUG_MODE;
    }

    protected boolean dumpMode() {
        return ENABLE_DUMP_MODE;
    }

    /**
     * Returns false here; being protected and non-final, it can be overridden by a subclass.
     */
    protected boolean isVulkano() { return false; }

    /**
     * Matches the 8 bytes writeSectionHeader writes: table id 1, length 2, extension 2, version 1,
     * section number 1 and last section number 1.
     */
    protected static final int TSMUX_SECTION_HDR_SIZE = 8;
    /* stream types */
    protected static final int TSMUX_ST_RESERVED = 0x00,
            TSMUX_ST_VIDEO_MPEG1 = 0x01,
            TSMUX_ST_VIDEO_MPEG2 = 0x02,
            TSMUX_ST_AUDIO_MPEG1 = 0x03,
            TSMUX_ST_AUDIO_MPEG2 = 0x04,
            TSMUX_ST_PRIVATE_SECTIONS = 0x05,
            TSMUX_ST_PRIVATE_DATA = 0x06,
            TSMUX_ST_MHEG = 0x07,
            TSMUX_ST_DSMCC = 0x08,
            TSMUX_ST_H222_1 = 0x09,
            TSMUX_ST_VIDEO_MPEG4 = 0x10,
            TSMUX_ST_AUDIO_AAC = 0x0f,
            TSMUX_ST_VIDEO_H264 = 0x1b,
            TSMUX_ST_PS_AUDIO_AC3 = 0x81,
            TSMUX_ST_PS_DVD_SUBPICTURE = 0xFF,
            TSMUX_ST_VIDEO_DIRAC = 0xD1,
            TSMUX_ST_PS_AUDIO_LPCM = 0x8B,
            TSMUX_ST_PS_AUDIO_DTS = 0x8A;

    /**
     * Both values fit in a short and equal AUDIO_STREAM_ID_MIN and VIDEO_STREAM_ID_MIN
     * respectively.
     */
    protected static final short TSMUX_VIDEO_ES_PID = 0xE0,
            TSMUX_AUDIO_ES_PID = 0xC0;

    /**
     * With NAL parsing, IDR slices, SPS and PPS all count as key frames: 0x65 masks to 5 and 0x67
     * to 7, both true, while 0x41 masks to 1, false. Without NAL parsing, only the 0x80 I-frame
     * flag decides.
     */
    public static boolean isKeyFrame(byte type, boolean useNalParsing) {
        boolean isKeyFrame = false;
        if(useNalParsing) {
            // Masking first drops the upper three header bits, so the switch sees only the 0 to 31
            // type.
            byte header = (byte)((int)type & Parser.NAL_TYPE_BIT_MASK);
            switch(header) {
                case Parser.NAL_TYPE_CODED_SLICE_OF_IDR_PICTURE:
                case Parser.NAL_TYPE_SPS:
                case Parser.NAL_TYPE_PPS:
                    isKeyFrame = true;
                    break;
            }
        } else {
            if ((type & Parser.HSI_FL_I_FRAME) != 0) {
                isKeyFrame = true;
            }
        }
        return isKeyFrame;
    }

    protected static final int TSMUX_PCR_OFFSET = 0;

    protected static final int TSMUX_MAX_SECTION_LENGTH = 4096;

    protected static final long TSMUX_DEFAULT_PAT_FREQ = 9000;
    protected static final long TSMUX_DEFAULT_PMT_FREQ = 9000;

    protected static final int TSMUX_START_ES_PID = 0x100;
    protected static final int TSMUX_START_PMT_PID = 0xFFF;
    protected static final int TSMUX_DEFAULT_TS_ID = 1;
    protected static final int TSMUX_DEFAULT_NETWORK_ID = 1;
    protected static final int TSMUX_START_PROGRAM_ID = 1;
    protected static final int TSMUX_DEFAULT_PCR_FREQ = 10;

    protected static final int TSMUX_MAX_PROGRAMS = 0xFD;
    protected static final int TSMUX_PID_AUTO = -1;

    protected static final int TSMUX_STREAM_STATE_HEADER = 0,
            TSMUX_STREAM_STATE_PACKET = 1;
    /**
     * Timestamps tick 90000 times per second, so one second of stream time is 90000 units.
     */
    protected static final long TSMUX_CLOCK_FREQ = 90000;

    /**
     * Builds a big-endian value. The running total shifts left 8 before each byte after the first
     * is ORed in; shiftcount starts at 0, so the first byte lands unshifted. Bytes 00 00 01 give
     * 1. nbytes 0 returns 0 without reading, and at most 8 bytes fit the long.
     */
    protected long readBytes(InputStream in, int nbytes) throws IOException {
        long retval = 0;
        int shiftcount = 0;
        for (int i = 0; i < nbytes; i++) {
            long data = in.read();
            retval = (retval << shiftcount) | data;
            shiftcount = 8; // after shifting a byte, all the following bytes
            // will be shifted by 8bits

        }
        return retval;
    }

    /**
     * Reads three bytes, and a fourth only when the first three read as 0. It measures the start
     * code length by how far in.available() dropped: 00 00 01 gives 3, 00 00 00 01 gives 4,
     * anything else 0. The bytes read stay consumed whatever the result.
     */
    protected int getMagicSize(DataInputStream in) throws IOException {
        int magic_num_size = 0;
        final int availableSize = in.available();
        /* start code is either 00 00 01 or 00 00 00 01 */
        long magicNumber = readBytes(in, 3);
        if (magicNumber == MAGIC_NUMBER) {
            magic_num_size = availableSize - in.available();
        } else if (magicNumber == MAGIC_NUMBER_4_BYTES && readBytes(in, 1) == MAGIC_NUMBER) {
            magic_num_size = availableSize - in.available();
        }
        // Any size other than 0, 3 or 4 would mean available() did not fall by exactly the bytes
        // read.
        Logger.log_assert(magic_num_size == 0 || magic_num_size == 3 || magic_num_size == 4,
                "FIXME:: Invalid magic size found magicSize = " + magic_num_size);
        return magic_num_size;
    }

    /**
     * Writes the low nbytes of value big-endian and returns nbytes. For value 0x1234 with nbytes
     * 2, data[offset] gets 0x12 and data[offset+1] gets 0x34; bytes of value above nbytes are
     * dropped.
     */
    protected int writeBytes(byte[] data, int offset, long value, int nbytes) throws IOException {
        int tempNbytes;
        tempNbytes = nbytes;
        while (tempNbytes > 0) {
            // The index offset+nbytes-tempNbytes climbs from offset while the shift falls from
            // (nbytes-1)*8 to 0, so the most significant byte comes first.
            data[offset+nbytes-tempNbytes] = (byte) ((value >> (tempNbytes - 1) * 8) & 0xFF);
            tempNbytes--;
        }
        return nbytes;
    }

    /**
     * Writes an 8-byte section header at offset and returns 8; the local offset increments do not
     * reach the caller. secLen is the whole section size including the 3 bytes of table id and
     * length field.
     */
    protected int writeSectionHeader (final byte[] data, int offset, long tableId, long secLen,
                                         long tableIdext, long version, long secnum, long n_secs) throws IOException {
        int bytesWritten = 0;

        /* Table ID */
        data[offset] = (byte)tableId; ++offset; ++bytesWritten;

        /* Section length */
        secLen = 0xB000 | (secLen - 3);
        bytesWritten += writeBytes(data, offset, secLen, 2); offset +=2;

        /* Table ID extension */
        bytesWritten += writeBytes(data, offset, tableIdext, 2); offset +=2;

        /* Version number + Current next indicator */
        data[offset] = (byte)(3 << 6 | (version & 0x1F) << 1 | 0x01);
        ++offset; ++bytesWritten;

        /* Section number */
        data[offset] = (byte)secnum; ++offset; ++bytesWritten;

        /* Last section number */
        data[offset] = (byte)n_secs; bytesWritten++;
        return bytesWritten;
    }

    /**
     * For a Dirac stream, writes six bytes: tag 5, length 4, then the ASCII letters d, r, a, c. It
     * returns 6 for Dirac; every other stream type writes nothing and returns 0.
     */
    protected int setStreamEsDescrs(byte[] data, int offset, int streamType) throws IOException {
        int bytesWritten = 0;

        switch (streamType) {
            case TSMUX_ST_VIDEO_DIRAC:
                bytesWritten += writeBytes(data, offset, 5, 1); offset += 1;
                bytesWritten += writeBytes(data, offset, 4, 1); offset += 1;
                /* d */
                bytesWritten += writeBytes(data, offset, 'd', 1); offset += 1;
                /* r */
                bytesWritten += writeBytes(data, offset, 'r', 1); offset += 1;
                /* a */
                bytesWritten += writeBytes(data, offset, 'a', 1); offset += 1;
                /* c */
                bytesWritten += writeBytes(data, offset, 'c', 1); offset += 1;
                break;
            default:
                break;
        }
        return bytesWritten;
    }

    /**
     * 256 entries, one for each index getCRC32 can form; getCRC32 is its only reader, so changing
     * any entry changes every checksum.
     */
    private static int[] crcTab = new int[] {
            0x00000000, 0x04C11DB7, 0x09823B6E, 0x0D4326D9,
            0x130476DC, 0x17C56B6B, 0x1A864DB2, 0x1E475005,
            0x2608EDB8, 0x22C9F00F, 0x2F8AD6D6, 0x2B4BCB61,
            0x350C9B64, 0x31CD86D3, 0x3C8EA00A, 0x384FBDBD,
            0x4C11DB70, 0x48D0C6C7, 0x4593E01E, 0x4152FDA9,
            0x5F15ADAC, 0x5BD4B01B, 0x569796C2, 0x52568B75,
            0x6A1936C8, 0x6ED82B7F, 0x639B0DA6, 0x675A1011,
            0x791D4014, 0x7DDC5DA3, 0x709F7B7A, 0x745E66CD,
            0x9823B6E0, 0x9CE2AB57, 0x91A18D8E, 0x95609039,
            0x8B27C03C, 0x8FE6DD8B, 0x82A5FB52, 0x8664E6E5,
            0xBE2B5B58, 0xBAEA46EF, 0xB7A96036, 0xB3687D81,
            0xAD2F2D84, 0xA9EE3033, 0xA4AD16EA, 0xA06C0B5D,
            0xD4326D90, 0xD0F37027, 0xDDB056FE, 0xD9714B49,
            0xC7361B4C, 0xC3F706FB, 0xCEB42022, 0xCA753D95,
            0xF23A8028, 0xF6FB9D9F, 0xFBB8BB46, 0xFF79A6F1,
            0xE13EF6F4, 0xE5FFEB43, 0xE8BCCD9A, 0xEC7DD02D,
            0x34867077, 0x30476DC0, 0x3D044B19, 0x39C556AE,
            0x278206AB, 0x23431B1C, 0x2E003DC5, 0x2AC12072,
            0x128E9DCF, 0x164F8078, 0x1B0CA6A1, 0x1FCDBB16,
            0x018AEB13, 0x054BF6A4, 0x0808D07D, 0x0CC9CDCA,
            0x7897AB07, 0x7C56B6B0, 0x71159069, 0x75D48DDE,
            0x6B93DDDB, 0x6F52C06C, 0x6211E6B5, 0x66D0FB02,
            0x5E9F46BF, 0x5A5E5B08, 0x571D7DD1, 0x53DC6066,
            0x4D9B3063, 0x495A2DD4, 0x44190B0D, 0x40D816BA,
            0xACA5C697, 0xA864DB20, 0xA527FDF9, 0xA1E6E04E,
            0xBFA1B04B, 0xBB60ADFC, 0xB6238B25, 0xB2E29692,
            0x8AAD2B2F, 0x8E6C3698, 0x832F1041, 0x87EE0DF6,
            0x99A95DF3, 0x9D684044, 0x902B669D, 0x94EA7B2A,
            0xE0B41DE7, 0xE4750050, 0xE9362689, 0xEDF73B3E,
            0xF3B06B3B, 0xF771768C, 0xFA325055, 0xFEF34DE2,
            0xC6BCF05F, 0xC27DEDE8, 0xCF3ECB31, 0xCBFFD686,
            0xD5B88683, 0xD1799B34, 0xDC3ABDED, 0xD8FBA05A,
            0x690CE0EE, 0x6DCDFD59, 0x608EDB80, 0x644FC637,
            0x7A089632, 0x7EC98B85, 0x738AAD5C, 0x774BB0EB,
            0x4F040D56, 0x4BC510E1, 0x46863638, 0x42472B8F,
            0x5C007B8A, 0x58C1663D, 0x558240E4, 0x51435D53,
            0x251D3B9E, 0x21DC2629, 0x2C9F00F0, 0x285E1D47,
            0x36194D42, 0x32D850F5, 0x3F9B762C, 0x3B5A6B9B,
            0x0315D626, 0x07D4CB91, 0x0A97ED48, 0x0E56F0FF,
            0x1011A0FA, 0x14D0BD4D, 0x19939B94, 0x1D528623,
            0xF12F560E, 0xF5EE4BB9, 0xF8AD6D60, 0xFC6C70D7,
            0xE22B20D2, 0xE6EA3D65, 0xEBA91BBC, 0xEF68060B,
            0xD727BBB6, 0xD3E6A601, 0xDEA580D8, 0xDA649D6F,
            0xC423CD6A, 0xC0E2D0DD, 0xCDA1F604, 0xC960EBB3,
            0xBD3E8D7E, 0xB9FF90C9, 0xB4BCB610, 0xB07DABA7,
            0xAE3AFBA2, 0xAAFBE615, 0xA7B8C0CC, 0xA379DD7B,
            0x9B3660C6, 0x9FF77D71, 0x92B45BA8, 0x9675461F,
            0x8832161A, 0x8CF30BAD, 0x81B02D74, 0x857130C3,
            0x5D8A9099, 0x594B8D2E, 0x5408ABF7, 0x50C9B640,
            0x4E8EE645, 0x4A4FFBF2, 0x470CDD2B, 0x43CDC09C,
            0x7B827D21, 0x7F436096, 0x7200464F, 0x76C15BF8,
            0x68860BFD, 0x6C47164A, 0x61043093, 0x65C52D24,
            0x119B4BE9, 0x155A565E, 0x18197087, 0x1CD86D30,
            0x029F3D35, 0x065E2082, 0x0B1D065B, 0x0FDC1BEC,
            0x3793A651, 0x3352BBE6, 0x3E119D3F, 0x3AD08088,
            0x2497D08D, 0x2056CD3A, 0x2D15EBE3, 0x29D4F654,
            0xC5A92679, 0xC1683BCE, 0xCC2B1D17, 0xC8EA00A0,
            0xD6AD50A5, 0xD26C4D12, 0xDF2F6BCB, 0xDBEE767C,
            0xE3A1CBC1, 0xE760D676, 0xEA23F0AF, 0xEEE2ED18,
            0xF0A5BD1D, 0xF464A0AA, 0xF9278673, 0xFDE69BC4,
            0x89B8FD09, 0x8D79E0BE, 0x803AC667, 0x84FBDBD0,
            0x9ABC8BD5, 0x9E7D9662, 0x933EB0BB, 0x97FFAD0C,
            0xAFB010B1, 0xAB710D06, 0xA6322BDF, 0xA2F33668,
            0xBCB4666D, 0xB8757BDA, 0xB5365D03, 0xB1F740B4
    };

    /**
     * Table-driven and most-significant-bit first: each byte shifts the register left 8 and XORs
     * the entry indexed by the register's top byte XOR the data byte. It starts from all ones with
     * no final inversion, so datalen 0 returns -1. The & 0xff drops the sign extension from >> and
     * from the signed data byte, keeping the index within 0 to 255.
     */
    protected int getCRC32(byte[] data, int offset, int datalen){
        int crc = -1;
        for (int i = 0; i < datalen; i++) {
            crc = (crc << 8) ^ crcTab[((crc >> 24) ^ data[offset+i]) & 0xff];
        }
        return crc;
    }
}
