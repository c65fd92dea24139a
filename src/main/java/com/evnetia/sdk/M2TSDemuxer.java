/*
 * Reads and writes MPEG-2 transport streams made of fixed-size packets, 188 bytes by default. On
 * the read path, demux hands a buffered stream to TransportHeader. It checks each packet's sync
 * byte, skips adaptation fields and parses PAT and PMT sections through PATTable and
 * PMTProgramMap. It passes PES payloads to a per-PID PESPacketHeader, which rebuilds AAC frames
 * from ADTS headers and H.264 NAL units from start codes and hands them to the callback in groups.
 * On the write path, startMuxer registers one program with a video and an audio stream, and
 * muxStream turns queued frames into packets in the shared muxedStream buffer, with PAT and PMT
 * sections sent at intervals. All inner classes share the outer object's muxedStream,
 * packetNumber, keyFrame and dump streams, so one instance carries one stream at a time.
 */
package com.evnetia.sdk;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Vector;

/**
 * Extends Parser, whose inherited helpers (readBytes, writeBytes, the section header and CRC
 * writers, dumpMode, debugMode) and constants every inner class also uses. tsPacketLength is
 * static and mutable, so it is shared by all instances. TSMUX_PAYLOAD_LENGTH is computed from it
 * once, giving 184. muxedStream holds exactly one packet: the mux side assembles it and the demux
 * side copies into it once keyFrame is set. The dump streams stay null unless startDumping opened
 * them.
 */
public class M2TSDemuxer extends Parser {

    /** The Constant tsPacketLength. */
    public static int tsPacketLength = 188;

    /** The Constant TSMUX_HEADER_LENGTH. */
    protected static final int TSMUX_HEADER_LENGTH = 4;

    /** The transport header. */
    private TransportHeader transportHeader = new TransportHeader();

    /** The TS mux payload length. */
    protected final int TSMUX_PAYLOAD_LENGTH = tsPacketLength - TSMUX_HEADER_LENGTH;

    /** The packet number. */
    private long packetNumber = 0;

    /** The key frame. */
    private boolean keyFrame = false;

    /** The discontinuity. */
    private boolean discontinuity = false;

    /** The callback. */
    private Parser.DemuxerCallback callback = null;

    /** The raw data parsing. */
    private boolean rawDataParsing = true;

    /** The bitrate calculator. */
    private MonitorBr bitrateCalculator = null;

    /** The muxed stream. */
    private byte[] muxedStream = new byte[tsPacketLength];

    /** The m2ts stream. */
    private FileOutputStream m2tsStream = null;
    /** The video stream. */
    private DataOutputStream videoStream = null;

    /** The audio stream. */
    private FileOutputStream audioStream = null;

    /** The dump buffer. */
    private byte[] dumpBuffer = null;

    /** The frame queue. */
    private Vector<InputFrame> frameQueue = new Vector<InputFrame>();

    /**
     * Instantiates a new m2 ts demuxer.
     *
     * @param callback
     *            the callback
     */
    public M2TSDemuxer(Parser.DemuxerCallback callback) {
	// The callback is used on both paths: demux delivers frames and audio parameters through it,
	// and deliverFrames calls waitForSpace on it after each complete group, so it has to be set
	// before any data is read.
	this.callback = callback;
    }

    /**
     * Inits the.
     */
    @Override
    public void init() {
        // Resets demux-side counters; clearing keyFrame means video is skipped again until the
        // next IDR slice.
        packetNumber = 0;
        keyFrame = false;

	// reInit also drops every PAT program and marks existing PES headers with PID -1, so
	// startMuxer must run again before muxStream is used.
	transportHeader.reInit();
    }

    /**
     * Handle server side flushing.
     *
     * @param mediaType
     *            the media type
     * @param localHLS
     *            the local hls
     */
    public void handleServerSideFlushing(int mediaType, boolean localHLS) {
	Logger.log_error("Lets handle discontinuity in Muxer/Demuxer");
	// With keyFrame false, readVideoStream resets its state at every PES start and skips slice
	// bytes until an IDR slice arrives, so delivery resumes at a key frame.
	keyFrame = false;
	// Stays true until a video packet is processed during demux with keyFrame set, or a video PES
	// packet is muxed.
	discontinuity = true;
	// Remote streams get a full reInit that also drops the PAT programs. Local HLS keeps the
	// programs and streams built by startMuxer and only resets header state, PES headers and the
	// audio and video packet info, so muxing can go on without another startMuxer. mediaType does
	// not affect the choice.
	if (!localHLS)
	    transportHeader.reInit();
	else
	    transportHeader.muxerInit();
    }

    /**
     * Adds the bitrate calculator.
     *
     * @param bitrateCalculator
     *            the bitrate calculator
     */
    public void addBitrateCalculator(MonitorBr bitrateCalculator) {
	this.bitrateCalculator = bitrateCalculator;
    }

    /**
     * Gets the ts packet length.
     *
     * @return the ts packet length
     */
    public int getTsPacketLength() {
	// Returns the static value, which updateTSPacketLength replaces only when it was 0.
	return tsPacketLength;
    }

    /**
     * Demux.
     *
     * @param stream
     *            the stream
     * @return the long
     * @throws IOException
     *             Signals that an I/O exception has occurred.
     */
    @Override
    public long demux(DataInputStream stream) throws IOException {
        // Returns the number of bytes consumed, counting each stray non-sync byte as one; a
        // trailing partial packet stays in the stream for the next call.
        long retval = 0;
	// An IOException from any step is swallowed, so a failure returns 0 instead of reaching the
	// caller.
	try {
	    // Runs first because, when the length is still 0, it measures it from the sync bytes, and
	    // the later steps divide and loop by that length.
	    transportHeader.updateTSPacketLength(stream);
	    // dumpData marks and resets the stream, so the bytes it copies are still read by the parse
	    // that follows.
	    dumpData(stream);
	    retval = transportHeader.demux(stream);
	} catch (IOException err) {
	}
	return retval;
    }

    /**
     * Mux stream.
     *
     * @param frames
     *            the frames
     * @param isAudio
     *            the is audio
     * @return true, if successful
     */
    public boolean muxStream(Vector<InputFrame> frames, boolean isAudio) {
	// Returns false only when writing the PAT, PMT or PES packets throws IOException; unchecked
	// exceptions pass through.
	boolean retval = true;
	try {
	    // Looks the stream up by its elementary PID constant, so startMuxer must have registered
	    // the audio and video streams first.
	    PMTProgramMap.ProgramInfoDetail stream = transportHeader.patTable
		    .getStream(isAudio ? TSMUX_AUDIO_ES_PID
			    : TSMUX_VIDEO_ES_PID);

	    // The caller's vector is attached as is; PES mux walks it with currentIndex and drops the
	    // reference when the PES finishes.
	    stream.packetInfo.packetqueue = frames;
	    // Offset 0 is passed because every packet is assembled from the start of muxedStream.
	    mux(0, stream);

	} catch (IOException err) {
	    Logger.log_exception(err);
	    retval = false;
	}
	return retval;
    }

    /**
     * Mux.
     *
     * @param muxedBufferOffset
     *            the muxed buffer offset
     * @param specificData
     *            the specific data
     * @return the long
     * @throws IOException
     *             Signals that an I/O exception has occurred.
     */
    public long mux(int muxedBufferOffset, Object specificData)
	    throws IOException {

	// curPcr only matters for the PCR stream; for the other stream the block below is skipped and
	// frames go straight to PES muxing.
	long curPcr = 0;
	boolean writePat = false;

	// specificData must be a ProgramInfoDetail, or the cast throws ClassCastException.
	PMTProgramMap.ProgramInfoDetail stream = (PMTProgramMap.ProgramInfoDetail) specificData;
	TSMuxPacketInfo packetInfo = stream.packetInfo;

	// Only the stream created with isPCR true, which startMuxer makes the video stream, carries
	// the PCR and triggers PAT and PMT output.
	if (stream.isPCR() == true) {
	    curPcr = 0;

	    // Uses the first queued frame, so the queue must hold at least one frame.
	    long curPts = packetInfo.packetqueue.elementAt(0).pts;
	    if (curPts == -1 || curPts < 0) {
		// if PTS is invalid just set the PCR to 0
		curPcr = 0;
	    } else {
		// PCR is taken equal to the first frame's PTS; e.g. a PTS of 90000 gives curPcr 90000 and,
		// below, pcr 27000000.
		curPcr = (curPts - 0);
	    }

	    // PESPacketHeader.mux clears and recomputes these two flags when a new PES begins, so the
	    // ones set here only stand while a PES is already in progress.
	    if ((packetInfo.packetqueue.elementAt(0).pts != -1)
		    && (packetInfo.packetqueue.elementAt(0).dts != -1))
		packetInfo.flags |= TSMUX_PACKET_FLAG_PES_WRITE_PTS_DTS;
	    if (packetInfo.packetqueue.elementAt(0).pts != -1)
		packetInfo.flags |= TSMUX_PACKET_FLAG_PES_WRITE_PTS;
	    // state 0 means no packet of the current PES has been written yet, so the PCR goes only
	    // into the first packet's adaptation field.
	    if (packetInfo.state == 0) {
		// Asks TransportHeader.mux for an adaptation field in this packet, which
		// AdaptionFieldHeader.mux then fills with the PCR bytes.
		packetInfo.flags |= TSMUX_PACKET_FLAG_ADAPTATION | TSMUX_PACKET_FLAG_WRITE_PCR;
		packetInfo.lastPcr = curPcr;
		// The factor 300 gives the finer unit that AdaptionFieldHeader.mux splits back into base
		// pcr / 300 and extension pcr % 300; e.g. 27000000 gives base 90000 and extension 0.
		packetInfo.pcr = curPcr * 300;
	    }
	    // A discontinuity carried by the first frame is signalled in this packet's adaptation
	    // field flags.
	    if (packetInfo.packetqueue.elementAt(0).discontinuity)
		packetInfo.flags |= TSMUX_PACKET_FLAG_DISCONT;

	    // When the first frame's flags pass isKeyFrame, the packet is marked as a random access
	    // point.
	    if (isKeyFrame(packetInfo.packetqueue.elementAt(0).flags,true)) {
		packetInfo.flags |= TSMUX_PACKET_FLAG_RANDOM_ACCESS;
	    }

	    // A PAT goes out when none has been written (lastPatTs -1), when patChanged is set, or
	    // once the PTS reaches lastPatTs + patFrequency; e.g. lastPatTs 90000 and patFrequency
	    // 45000 skip a PTS of 120000 and write at 135000.
	    if ((transportHeader.lastPatTs != -1)
		    && (transportHeader.patChanged == false)) {
		if ((curPts != -1)
			&& (curPts >= (transportHeader.lastPatTs + transportHeader.patFrequency))) {
		    writePat = true;
		}
	    } else {
		writePat = true;
	    }

	    if (writePat) {
		// An invalid PTS of -1 is stored as is, which keeps lastPatTs at -1 and forces another PAT
		// on the next call.
		transportHeader.lastPatTs = curPts;

		// PATTable.mux rebuilds the section only when patChanged is set; otherwise it re-sends the
		// bytes still in its buffer.
		transportHeader.writePat();
	    }

	    // writePmt is evaluated as the assertion's argument, so the PMT check and write always
	    // run; it returns true in every case, so the message is never logged.
	    Logger.log_assert(transportHeader.writePmt(curPts), "Failed to write PMT table. FIXMEEEEEEEEEEE");
	}

	// Each PESPacketHeader.mux call writes one transport packet and returns the PES bytes still to
	// write; the loop ends when that reaches 0 after the last queued frame is used up.
	do {
	    // The header is found or created per elementary PID, so audio and video keep separate PES
	    // state between calls.
	    PESPacketHeader packetHeader = transportHeader
		    .getPESPacketHeader((short) stream.getElementaryPID());

	    // A 0 return also resets the header and the packet info, so the next muxStream call starts
	    // a new PES.
	    if (packetHeader.mux(0, stream) <= 0) {
		break;
	    }

	} while (true);

	// Always returns 0; errors surface as IOException or as the unchecked exceptions thrown by PES
	// muxing.
	return 0;
    }

    /**
     * Start muxer.
     *
     * @return true, if successful
     */
    public boolean startMuxer() {
	// Must run before muxStream; it wipes all transport state and registers one program with a
	// video and an audio stream.
	return transportHeader.startMuxer();
    }

    /**
     * Log header.
     */
    @Override
    public void logHeader() {
	// Without debugMode nothing is logged.
	if (debugMode() == true) {
	    transportHeader.logHeader();
	}
    }

    /**
     * Start dumping.
     */
    public void startDumping() {
	// Nothing happens unless dumpMode is on; the streams then stay null, which dumpData and
	// dumpRawStream check.
	if (dumpMode() == true) {
	    try {
		// Opens three fixed files: the raw transport stream, the audio payload and the video
		// records. If one open fails, the later ones are not tried and stay null.
		m2tsStream = new FileOutputStream("/sdcard/m2tsDump.ts");
		audioStream = new FileOutputStream("/sdcard/rawAudio.bin");
		videoStream = new DataOutputStream(new FileOutputStream(
			"/sdcard/rawVideo.bin"));

		// Scratch buffer into which dumpData reads whole packets before writing them out.
		dumpBuffer = new byte[4096];
	    } catch (Exception excp) {
		Logger.log_exception(excp);
	    }
	}
    }

    /**
     * Dump data.
     *
     * @param stream
     *            the stream
     */
    public void dumpData(DataInputStream stream) {
	// Copies the whole packets waiting in the stream into the transport dump without consuming
	// them.
	if (dumpMode() == true) {
	    try {
		if (m2tsStream != null) {
		    int dumpSize = stream.available();
		    // Rounds down to whole packets; e.g. 1000 bytes available gives 1000 - 1000 % 188 =
		    // 940, five packets.
		    int length = dumpSize - (dumpSize % tsPacketLength);
		    // The mark here and the reset below leave the stream where it was, so demux still
		    // parses these bytes.
		    stream.mark(length);
		    length = stream.read(dumpBuffer, 0, length);
		    // Writes the count that read returned, which may be less than requested.
		    m2tsStream.write(dumpBuffer, 0, length);
		    stream.reset();
		}
	    } catch (Exception excp) {
		Logger.log_exception(excp);
	    }
	}
    }

    /**
     * Dump raw stream.
     *
     * @param frame
     *            the frame
     */
    public void dumpRawStream(InputFrame frame) {
	// Audio is written as raw bytes. Each video frame is written as a record with an 18-byte
	// header (type 4, completion 1, flags 1, pts 8, size 4) followed by size bytes, so the file
	// can be walked record by record.
	if (dumpMode() == true) {
	    try {
		if (frame.isAudioFrame() == true) {
		    if (audioStream != null)
			audioStream
				.write(frame.inp_frame, frame.offset, frame.size);
		} else {
		    if (videoStream != null) {
			videoStream.writeInt(frame.type);
			videoStream.writeBoolean(frame.frame_complete);
			videoStream.writeByte(frame.flags);
			videoStream.writeLong(frame.pts);
			videoStream.writeInt(frame.size);
			videoStream.write(frame.inp_frame, frame.offset,
				frame.size);
		    }
		}
	    } catch (Exception excp) {
		Logger.log_exception(excp);
	    }
	}
    }

    /**
     * Deliver frames.
     *
     * @param frameComplete
     *            the frame complete
     * @param frame
     *            the frame
     */
    public void deliverFrames(boolean frameComplete, InputFrame frame) {
	// Frames are queued until one arrives marked complete; then the whole queue goes to the
	// callback in order, the queue is emptied, and waitForSpace is called once for the group. A
	// null frame is ignored.
	if (frame != null) {
	    // The completion flag is stored on the frame itself, where dumpRawStream also writes it
	    // out.
	    frame.frame_complete = frameComplete;
	    frameQueue.add(frame);
	    if (frameComplete == true) {
		int frameLength = 0;
		for (int i = 0; i < frameQueue.size(); i++) {
		    InputFrame inp_frame = frameQueue.elementAt(i);
		    frameLength = inp_frame.frame_size;
		    callback.dataCallback(inp_frame);
		}
		frameQueue.removeAllElements();
		callback.waitForSpace();
	    }
	}
    }

    /**
     * Stop dumping.
     */
    public void stopDumping() {
	// Each stream is closed in its own try block, so one failure does not stop the others from
	// closing; a stream that never opened throws on close, which is caught and logged.
	if (dumpMode() == true) {
	    try {
		m2tsStream.close();
		m2tsStream = null;
	    } catch (Exception excp) {
		Logger.log_exception(excp);
	    }
	    try {
		audioStream.close();
		audioStream = null;
	    } catch (Exception excp) {
		Logger.log_exception(excp);
	    }
	    try {
		videoStream.close();
		videoStream = null;
	    } catch (Exception excp) {
		Logger.log_exception(excp);
	    }
	}
    }

    /**
     * The Class AdaptionFieldHeader.
     */
    private class AdaptionFieldHeader extends Parser {

	/** The Constant ADAPTION_FIELD_LENGTH_SHIFT. */
	private static final int ADAPTION_FIELD_LENGTH_SHIFT = 0;

	/** The Constant ADAPTION_FIELD_LENGTH_MASK. */
	private static final int ADAPTION_FIELD_LENGTH_MASK = 0xff;

	/** The Constant DISCONTINUITY_INDICATOR_MASK. */
	private static final int DISCONTINUITY_INDICATOR_MASK = 0x80;

	/** The Constant RANDOM_ACCESS_INDICATOR_MASK. */
	private static final int RANDOM_ACCESS_INDICATOR_MASK = 0x40;

	/** The Constant ELEMENTARY_STREAM_PRIORITY_INDICATOR_MASK. */
	private static final int ELEMENTARY_STREAM_PRIORITY_INDICATOR_MASK = 0x20;

	/** The Constant PCR_FLAG_MASK. */
	private static final int PCR_FLAG_MASK = 0x10;

	/** The Constant OPCR_FLAG_MASK. */
	private static final int OPCR_FLAG_MASK = 0x08;

	/** The Constant SPLICING_POINT_FLAG_MASK. */
	private static final int SPLICING_POINT_FLAG_MASK = 0x04;

	/** The Constant TRANSPORT_PRIVATE_DATA_FLAG_MASK. */
	private static final int TRANSPORT_PRIVATE_DATA_FLAG_MASK = 0x02;

	/** The Constant ADAPTION_FIELD_EXTENTION_FLAG_MASK. */
	private static final int ADAPTION_FIELD_EXTENTION_FLAG_MASK = 0x01;

	/** The Constant ADAPTION_FIELD_LENGTH. */
	private static final int ADAPTION_FIELD_LENGTH = 2;

	/** The Constant PCR_AND_OPCR_SHIFT. */
	private static final int PCR_AND_OPCR_SHIFT = 15;

	/** The Constant PCR_AND_OPCR_MASK. */
	private static final long PCR_AND_OPCR_MASK = 0xffffffff1L;

	/** The adaption field length. */
	private long adaptionFieldLength = 0;

	/** The adaption flags. */
	private byte adaptionFlags = 0;

	/** The pcr. */
	private long pcr = 0;

	/** The opcr. */
	private long opcr = 0;

	/** The splice count down. */
	private byte spliceCountDown = 0;

	/** The Constant ADAPTION_FIELD_EXTENTION_LENGTH. */
	private static final int ADAPTION_FIELD_EXTENTION_LENGTH = 2;

	/*
	 * Discontinuity indicator 1 Random Access indicator 1 ES priority
	 * indicator 1 PCR flag 1 OPCR flag 1 Splicing point flag 1
	 *
	 * Transport private data flag 1 Adaptation field extension flag 1
	 *
	 * if(PCR flag == 1){ Program clock reference, base 33 Reserved 6
	 * Program clock reference, extension 9 }
	 *
	 * if (OPCR flag == 1){ Original program clock reference, base 33
	 * Reserved 6 Original program clock reference, extension 9 }
	 *
	 * if(Splicing point flag == 1){ Splice countdown 8 }
	 *
	 * if(Transport private data flag == 1){ Transport private data length 8
	 * for (j = 0, j < transport_private_data_length, j++) { private_data
	 * byte 8 } }
	 *
	 * if(Adaptation field extension flag == 1){ Adaptation field
	 * extension length 8 Ltw flag 1 Piecewise rate flag 1 Seamless splice
	 * flag 1 Reserved 5 if(Ltw flag == 1){ Ltw valid flag 1 Ltw offset
	 * 15 } if(piecewise rate flag == 1){ Reserved 2 Piecewise rate 22 }
	 * if(Seamless splice flag == 1){ Splice type 4 DTS next AU[32..30] 3
	 * marker bit 1 DTS next AU[29..15] 15 marker bit 1 DTS next AU[14..0]
	 * 15 marker bit 1 } for (i = 0, i < Nbbytes, and) { Reserved 8 } }
	 */
	/**
	 * Inits the.
	 */
	@Override
	protected void init() {
	    // mux calls this first because the flag setters only set or clear single bits, so flags
	    // from the previous packet would otherwise remain.
	    adaptionFieldLength = 0;
	    adaptionFlags = 0;
	    pcr = 0;
	    opcr = 0;
	    spliceCountDown = 0;
	}

	/**
	 * Demux.
	 *
	 * @param stream
	 *            the stream
	 * @return the long
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 */
	@Override
	protected long demux(DataInputStream stream) throws IOException {
	    // Reads the length byte only; the flags and optional fields it covers are skipped, not
	    // parsed. Returns the bytes consumed including the length byte; e.g. a length byte of 7
	    // skips 7 bytes and returns 8.
	    long bytesRead = 0;

	    adaptionFieldLength = readBytes(stream, 1);
	    long length = adaptionFieldLength;
	    // bytesRead is still 0 here, so the skip covers the whole length.
	    int skipBytes = (int) (length - bytesRead);
	    Logger.log_assert(bytesRead <= length, "FIXME:: Flags are set in a way that read is exceeding total length");

	    // The optional fields are not parsed, the whole field is skipped
	    stream.skipBytes(skipBytes);
	    // Adds the length byte itself, which the field's length value does not include.
	    adaptionFieldLength += 1;
	    return adaptionFieldLength;
	}

	/**
	 * Mux.
	 *
	 * @param muxedBufferOffset
	 *            the muxed buffer offset
	 * @param specificData
	 *            the specific data
	 * @return the long
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 */
	public long mux(int muxedBufferOffset, Object specificData)
		throws IOException {
	    // Clears the fields and flags left from the previous packet before building this one.
	    init();

	    // Index muxedBufferOffset holds the length byte and the next index the flags byte, both
	    // written at the end, so optional fields start two bytes in; with offset 4 that is index
	    // 6.
	    int length = muxedBufferOffset + ADAPTION_FIELD_LENGTH;

	    // specificData must be a TSMuxPacketInfo.
	    TSMuxPacketInfo packetInfo = (TSMuxPacketInfo) specificData;

	    // Optional fields are only written when TSMUX_PACKET_FLAG_ADAPTATION is set; otherwise the
	    // field is just the length byte plus stuffing.
	    if ((packetInfo.flags & TSMUX_PACKET_FLAG_ADAPTATION) != 0) {
		if ((packetInfo.flags & TSMUX_PACKET_FLAG_DISCONT) != 0)
		    setDiscontinuityIndicator(true);
		if ((packetInfo.flags & TSMUX_PACKET_FLAG_RANDOM_ACCESS) != 0)
		    setRandomAccessIndicator(true);
		if ((packetInfo.flags & TSMUX_PACKET_FLAG_PRIORITY) != 0)
		    setElementaryStreamPriorityIndicator(true);
		// The PCR is written as a 33-bit base and a 9-bit extension in six bytes.
		if ((packetInfo.flags & TSMUX_PACKET_FLAG_WRITE_PCR) != 0) {
		    // pcr counts 300 extension ticks per base tick; e.g. 27000150 gives base 90000 and
		    // extension 150.
		    long pcrBase = packetInfo.pcr / 300;
		    long pcrExtension = packetInfo.pcr % 300;

		    setPCRFlag(true);

		    // Shifts of 25, 17, 9 and 1 put base bits 32 down to 1 into four bytes, big-endian.
		    muxedStream[length++] = (byte) (0xff & (pcrBase >> (33 - 8)));
		    muxedStream[length++] = (byte) (0xff & (pcrBase >> (33 - 2 * 8)));
		    muxedStream[length++] = (byte) (0xff & (pcrBase >> (33 - 3 * 8)));
		    muxedStream[length++] = (byte) (0xff & (pcrBase >> (33 - 4 * 8)));
		    // Byte five carries base bit 0 in its top bit and extension bit 8 in its lowest bit;
		    // the six bits between are left 0.
		    muxedStream[length++] = (byte) ((0x80 & (pcrBase << 7))
			    | (0x01 & (pcrExtension >> 8)));
		    // Low 8 bits of the extension; e.g. extension 150 is written as 0x96.
		    muxedStream[length++] = (byte) (0xff & (pcrExtension));
		}
		if ((packetInfo.flags & TSMUX_PACKET_FLAG_WRITE_OPCR) != 0) {
		    // Same layout as the PCR block, taken from packetInfo.opcr.
		    long opcrBase = packetInfo.opcr / 300;
		    long opcrExtension = packetInfo.opcr % 300;

		    setOPCRFlag(true);

		    muxedStream[length++] = (byte) (0xff & (opcrBase >> (33 - 8)));
		    muxedStream[length++] = (byte) (0xff & (opcrBase >> (33 - 2 * 8)));
		    muxedStream[length++] = (byte) (0xff & (opcrBase >> (33 - 3 * 8)));
		    muxedStream[length++] = (byte) (0xff & (opcrBase >> (33 - 4 * 8)));
		    muxedStream[length++] = (byte) ((0x80 & (opcrBase << 7)) | (0x01 & (opcrExtension >> 8)));
		    muxedStream[length++] = (byte) (0xff & (opcrExtension));
		}
		// The splice countdown is a single byte taken from packetInfo.spliceCountdown.
		if ((packetInfo.flags & TSMUX_PACKET_FLAG_WRITE_SPLICE) != 0) {
		    setSplicingPointFlag(true);

		    muxedStream[length++] = (byte) packetInfo.spliceCountdown;
		}

		// Counts the length and flags bytes plus the optional fields written so far.
		int writtenAmount = length - muxedBufferOffset;
		if (packetInfo.privateDataLen > 0) {
		    // Room left in the 184-byte payload after what is already written, less two bytes when
		    // an extension follows; private data that does not fit is left out and its flag stays
		    // clear.
		    int avail = TSMUX_PAYLOAD_LENGTH
			    - writtenAmount
			    - (((packetInfo.flags & TSMUX_PACKET_FLAG_WRITE_ADAPT_EXT) != 0) ? (1 + 1)
				    : 0);
		    if (avail >= packetInfo.privateDataLen) {
			setTransportPrivateDataFlag(true);

			// Copies privateDataLen bytes directly after the previous optional fields.
			System.arraycopy(packetInfo.privateData,
				0, muxedStream, length,
				packetInfo.privateDataLen);
			length += packetInfo.privateDataLen;
		    }
		}

		// The extension written is two bytes: a length of 1 and a flags byte of 0.
		if ((packetInfo.flags & TSMUX_PACKET_FLAG_WRITE_ADAPT_EXT) != 0) {
		    setAdaptionFieldExtentionFLag(true);
		    Logger.log_error("FIXME: write Adaptation extension. Not tested yet");
		    muxedStream[length++] = 0x1;// 1 byte data length
		    muxedStream[length++] = 0x0;
		}
	    }

	    // minLength is the size the whole field must reach so that the payload after it exactly
	    // fills the packet. A value of 1 keeps only the length byte, which then reads 0, with no
	    // flags byte or optional fields.
	    if (packetInfo.minLength == 1) {
		// Only the adaptation field length byte is written
		length = muxedBufferOffset + 1;
	    } else {
		// The flags byte is written after all the setters above have run, so it holds every
		// indicator chosen for this packet.
		muxedStream[muxedBufferOffset + 1] = adaptionFlags;
		// Bytes still needed to reach minLength; e.g. minLength 20 after the length, flags and six
		// PCR bytes (8 in all) leaves 12 bytes of 0xFF stuffing. A negative value, when the fields
		// already exceed minLength, adds nothing.
		long remianingDataInTsPacket = packetInfo.minLength
			- (length - muxedBufferOffset);
		if (remianingDataInTsPacket > 0) {
		    Arrays.fill(muxedStream, length,
			    (int) (length + remianingDataInTsPacket),
			    (byte) 0xff);
		    length += remianingDataInTsPacket;
		}
	    }
	    // Total bytes of the field including the length byte; TransportHeader.mux takes this off
	    // the payload room.
	    int retval = length - muxedBufferOffset;
	    // minLength is used up here, so it only shapes this one packet.
	    packetInfo.minLength = 0;

	    // e.g. a 20-byte field stores 19.
	    muxedStream[muxedBufferOffset] = (byte) (retval - 1);// length byte
								 // does not
								 // include own
								 // byte

	    return retval;
	}

	/**
	 * Log header.
	 */
	@Override
	protected void logHeader() {
	    // Called from demux after a byte-count mismatch or in debug mode.
	    Logger.log_warn("******************* Adaption field Header Packet number = "
		    + packetNumber + "*************************");
	    Logger.log_warn("Adaptation Field Length = " + getLength());
	    Logger.log_warn("Discontinuity indicator = "
		    + getDiscontinuityIndicator());
	    Logger.log_warn("Random Access indicator = "
		    + getRandomAccessIndicator());
	    Logger.log_warn("Elementary stream priority indicator = "
		    + getElementaryStreamPriorityIndicator());
	    Logger.log_warn("PCR flag = " + getPCRFlag());
	    Logger.log_warn("OPCR flag = " + getOPCRFlag());
	    Logger.log_warn("Splicing point flag = " + getSplicingPointFlag());
	    Logger.log_warn("Transport private data flag = "
		    + getTransportPrivateDataFlag());
	    Logger.log_warn("Adaptation field extension flag = "
		    + getAdaptionFieldExtentionFLag());
	    if (getPCRFlag() == true) {
		Logger.log_warn("PCR = " + getPCR());
	    }

	    if (getOPCRFlag() == true) {
		Logger.log_warn("OPCR = " + getOPCR());
	    }

	    if (getSplicingPointFlag() == true) {
		Logger.log_warn("Splice countdown = "
			+ (int) getSpliceCountDown());
	    }

	    Logger.log_warn("***************** End of Adaption field Header ********************");
	}

	// GETTERS and SETTERS

	/**
	 * Gets the length.
	 *
	 * @return the length
	 */
	private long getLength() {
	    // Low 8 bits of the stored length; demux leaves length + 1 here, so the log shows one more
	    // than the byte read from the stream.
	    return ((adaptionFieldLength & 0xFF) >> ADAPTION_FIELD_LENGTH_SHIFT);
	}

	/**
	 * Sets the length.
	 *
	 * @param length
	 *            the new length
	 */
	private void setLength(long length) {
	    adaptionFieldLength = ((length << ADAPTION_FIELD_LENGTH_SHIFT) & 0xFF);
	}

	/**
	 * Gets the discontinuity indicator.
	 *
	 * @return the discontinuity indicator
	 */
	private boolean getDiscontinuityIndicator() {
	    return ((adaptionFlags & DISCONTINUITY_INDICATOR_MASK) != 0);
	}

	/**
	 * Sets the discontinuity indicator.
	 *
	 * @param set
	 *            the new discontinuity indicator
	 */
	private void setDiscontinuityIndicator(boolean set) {
	    // Each indicator setter sets or clears only its own bit in adaptionFlags and keeps the
	    // others; mux relies on init to start from zero.
	    if (set) {
		adaptionFlags |= DISCONTINUITY_INDICATOR_MASK;
	    } else {
		adaptionFlags &= ~DISCONTINUITY_INDICATOR_MASK;
	    }
	}

	/**
	 * Gets the random access indicator.
	 *
	 * @return the random access indicator
	 */
	private boolean getRandomAccessIndicator() {
	    return ((adaptionFlags & RANDOM_ACCESS_INDICATOR_MASK) != 0);
	}

	/**
	 * Sets the random access indicator.
	 *
	 * @param set
	 *            the new random access indicator
	 */
	private void setRandomAccessIndicator(boolean set) {
	    if (set) {
		adaptionFlags |= RANDOM_ACCESS_INDICATOR_MASK;
	    } else {
		adaptionFlags &= ~RANDOM_ACCESS_INDICATOR_MASK;
	    }
	}

	/**
	 * Gets the elementary stream priority indicator.
	 *
	 * @return the elementary stream priority indicator
	 */
	private boolean getElementaryStreamPriorityIndicator() {
	    return ((adaptionFlags & ELEMENTARY_STREAM_PRIORITY_INDICATOR_MASK) != 0);
	}

	/**
	 * Sets the elementary stream priority indicator.
	 *
	 * @param set
	 *            the new elementary stream priority indicator
	 */
	private void setElementaryStreamPriorityIndicator(boolean set) {
	    if (set) {
		adaptionFlags |= ELEMENTARY_STREAM_PRIORITY_INDICATOR_MASK;
	    } else {
		adaptionFlags &= ~ELEMENTARY_STREAM_PRIORITY_INDICATOR_MASK;
	    }
	}

	/**
	 * Gets the PCR flag.
	 *
	 * @return the PCR flag
	 */
	private boolean getPCRFlag() {
	    return ((adaptionFlags & PCR_FLAG_MASK) != 0);
	}

	/**
	 * Sets the PCR flag.
	 *
	 * @param set
	 *            the new PCR flag
	 */
	private void setPCRFlag(boolean set) {
	    if (set) {
		adaptionFlags |= PCR_FLAG_MASK;
	    } else {
		adaptionFlags &= ~PCR_FLAG_MASK;
	    }
	}

	/**
	 * Gets the OPCR flag.
	 *
	 * @return the OPCR flag
	 */
	private boolean getOPCRFlag() {
	    return ((adaptionFlags & OPCR_FLAG_MASK) != 0);
	}

	/**
	 * Sets the OPCR flag.
	 *
	 * @param set
	 *            the new OPCR flag
	 */
	private void setOPCRFlag(boolean set) {
	    if (set) {
		adaptionFlags |= OPCR_FLAG_MASK;
	    } else {
		adaptionFlags &= ~OPCR_FLAG_MASK;
	    }
	}

	/**
	 * Gets the splicing point flag.
	 *
	 * @return the splicing point flag
	 */
	private boolean getSplicingPointFlag() {
	    return ((adaptionFlags & SPLICING_POINT_FLAG_MASK) != 0);
	}

	/**
	 * Sets the splicing point flag.
	 *
	 * @param set
	 *            the new splicing point flag
	 */
	private void setSplicingPointFlag(boolean set) {
	    if (set) {
		adaptionFlags |= SPLICING_POINT_FLAG_MASK;
	    } else {
		adaptionFlags &= ~SPLICING_POINT_FLAG_MASK;
	    }
	}

	/**
	 * Gets the transport private data flag.
	 *
	 * @return the transport private data flag
	 */
	private boolean getTransportPrivateDataFlag() {
	    return ((adaptionFlags & TRANSPORT_PRIVATE_DATA_FLAG_MASK) != 0);
	}

	/**
	 * Sets the transport private data flag.
	 *
	 * @param set
	 *            the new transport private data flag
	 */
	private void setTransportPrivateDataFlag(boolean set) {
	    if (set) {
		adaptionFlags |= TRANSPORT_PRIVATE_DATA_FLAG_MASK;
	    } else {
		adaptionFlags &= ~TRANSPORT_PRIVATE_DATA_FLAG_MASK;
	    }
	}

	/**
	 * Gets the adaption field extention F lag.
	 *
	 * @return the adaption field extention F lag
	 */
	private boolean getAdaptionFieldExtentionFLag() {
	    return ((adaptionFlags & ADAPTION_FIELD_EXTENTION_FLAG_MASK) != 0);
	}

	/**
	 * Sets the adaption field extention F flag.
	 *
	 * @param set
	 *            the new adaption field extention F flag
	 */
	private void setAdaptionFieldExtentionFLag(boolean set) {
	    if (set) {
		adaptionFlags |= ADAPTION_FIELD_EXTENTION_FLAG_MASK;
	    } else {
		adaptionFlags &= ~ADAPTION_FIELD_EXTENTION_FLAG_MASK;
	    }
	}

	/**
	 * Gets the pcr.
	 *
	 * @return the pcr
	 */
	private long getPCR() {
	    return ((pcr & PCR_AND_OPCR_MASK) >> PCR_AND_OPCR_SHIFT);
	}

	/**
	 * Sets the pcr.
	 *
	 * @param pcr
	 *            the new pcr
	 */
	private void setPCR(long pcr) {
	    this.pcr |= ((pcr << PCR_AND_OPCR_SHIFT) & PCR_AND_OPCR_MASK);
	}

	/**
	 * Gets the opcr.
	 *
	 * @return the opcr
	 */
	private long getOPCR() {
	    return ((opcr & PCR_AND_OPCR_MASK) >> PCR_AND_OPCR_SHIFT);
	}

	/**
	 * Sets the opcr.
	 *
	 * @param opcr
	 *            the new opcr
	 */
	private void setOPCR(long opcr) {
	    this.opcr |= ((opcr << PCR_AND_OPCR_SHIFT) & PCR_AND_OPCR_MASK);
	}

	/**
	 * Gets the splice count down.
	 *
	 * @return the splice count down
	 */
	private byte getSpliceCountDown() {
	    return spliceCountDown;
	}

	/**
	 * Sets the splice count down.
	 *
	 * @param spliceCountDown
	 *            the new splice count down
	 */
	private void setSpliceCountDown(byte spliceCountDown) {
	    this.spliceCountDown = spliceCountDown;
	}
    }

    /**
     * The Class PATTable.
     */
    private class PATTable extends Parser {

	/** The Constant POINTER_FIELD_MASK. */
	private static final int POINTER_FIELD_MASK = 0xFF;

	/** The Constant POINTER_FIELD_SHIFT. */
	private static final int POINTER_FIELD_SHIFT = 0;

	/** The Constant TABLE_ID_MASK. */
	private static final int TABLE_ID_MASK = 0xFF;

	/** The Constant TABLE_ID_SHIFT. */
	private static final int TABLE_ID_SHIFT = 0;

	/** The Constant SECTION_SYNTAX_INDICATOR_MASK. */
	private static final int SECTION_SYNTAX_INDICATOR_MASK = 0x8000;

	/** The Constant SECTION_LENGTH_MASK. */
	private static final int SECTION_LENGTH_MASK = 0xFFF;

	/** The Constant SECTION_LENGTH_SHIFT. */
	private static final int SECTION_LENGTH_SHIFT = 0;

	/** The Constant TRANSPORT_STREAM_ID_MASK. */
	private static final int TRANSPORT_STREAM_ID_MASK = 0xFFFF;

	/** The Constant TRANSPORT_STREAM_ID_SHIFT. */
	private static final int TRANSPORT_STREAM_ID_SHIFT = 0;

	/** The Constant VERSION_NUMBER_MASK. */
	private static final int VERSION_NUMBER_MASK = 0x3E;

	/** The Constant VERSION_NUMBER_SHIFT. */
	private static final int VERSION_NUMBER_SHIFT = 1;

	/** The Constant CURRENT_NEXT_INDICATOR_MASK. */
	private static final int CURRENT_NEXT_INDICATOR_MASK = 0x1;

	/** The Constant SECTION_NUMBER_MASK. */
	private static final int SECTION_NUMBER_MASK = 0xFF;

	/** The Constant SECTION_NUMBER_SHIFT. */
	private static final int SECTION_NUMBER_SHIFT = 0;

	/** The Constant LAST_SECTION_NUMBER_MASK. */
	private static final int LAST_SECTION_NUMBER_MASK = 0xFF;

	/** The Constant LAST_SECTION_NUMBER_SHIFT. */
	private static final int LAST_SECTION_NUMBER_SHIFT = 0;

	/** The pointer field. */
	private long pointerField = 0;

	/** The table ID. */
	private long tableID = -1;

	/** The section info. */
	private long sectionInfo = 0;

	/** The transport stream ID. */
	private long transportStreamID = 0;

	/** The version info. */
	private long versionInfo = 0;

	/** The section number. */
	private long sectionNumber = 0;

	/** The last section number. */
	private long lastSectionNumber = 0;

	/** The program list. */
	private Vector<ProgramInfo> programList = new Vector<ProgramInfo>();

	/** The crc32. */
	private long crc32 = 0;

	/** The packet info. */
	private TSMuxPacketInfo packetInfo = new TSMuxPacketInfo(0, 0,
		false, 0);

	/**
	 * Inits the.
	 */
	@Override
	protected void init() {
	    // Resets the header fields and empties the program list; tableID -1 marks that no PAT has
	    // been parsed.
	    pointerField = 0;
	    tableID = -1;
	    sectionInfo = 0;
	    transportStreamID = 0;
	    versionInfo = 0;
	    sectionNumber = 0;
	    lastSectionNumber = 0;
	    // Each program is reinitialised before removal, which also empties its PMT list.
	    for (int i = 0; i < programList.size(); i++)
		programList.elementAt(i).init();
	    programList.removeAllElements();
	    crc32 = 0;
	}

	/**
	 * Write pmt.
	 *
	 * @param curPts
	 *            the cur pts
	 * @return true, if successful
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 */
	public boolean writePmt(long curPts) throws IOException {
	    // Applies per program the same rule as the PAT: write when never written (lastPmtTs -1),
	    // when pmtChanged, or once curPts reaches lastPmtTs + pmtFrequency. Always returns true;
	    // failures surface as IOException.
	    boolean writePmt = false;
	    for (int i = 0; i < programList.size(); i++) {
		ProgramInfo curProgDetail = programList.elementAt(i);
		// Reset for each program so one program's decision does not carry into the next.
		writePmt = false;

		if ((curProgDetail.lastPmtTs != -1)
			&& (curProgDetail.pmtChanged == false)) {
		    if ((curPts != -1)
			    && (curPts >= (curProgDetail.lastPmtTs + curProgDetail.pmtFrequency))) {
			writePmt = true;
		    }
		} else {
		    writePmt = true;
		}

		if (writePmt) {
		    // An invalid PTS of -1 keeps lastPmtTs at -1, so the PMT is written again next time.
		    curProgDetail.lastPmtTs = curPts;
		    // Each PMT of the program is muxed; PMTProgramMap.mux itself rebuilds the section only
		    // when pmtChanged is set.
		    curProgDetail.writePmt();
		}
	    }

	    return true;
	}

	/**
	 * Demux.
	 *
	 * @param stream
	 *            the stream
	 * @return the long
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 */
	@Override
	protected long demux(DataInputStream stream) throws IOException {
	    // Reads the pointer field and the 8-byte section header, then 4-byte program entries while
	    // the section length allows, then the CRC. Returns the bytes consumed so
	    // TransportHeader.demux can check its count. The pointer field value is stored but not
	    // used to skip.
	    long bytesRead = 0;
	    pointerField = (readBytes(stream, 1));
	    bytesRead++;

	    tableID = readBytes(stream, 1);
	    bytesRead++;

	    sectionInfo = readBytes(stream, 2);
	    bytesRead += 2;

	    transportStreamID = readBytes(stream, 2);
	    bytesRead += 2;

	    versionInfo = readBytes(stream, 1);
	    bytesRead++;

	    sectionNumber = readBytes(stream, 1);
	    bytesRead++;

	    lastSectionNumber = readBytes(stream, 1);
	    bytesRead++;

	    long programBytesRead = 0;
	    // The 5 covers the header bytes after the section length field; e.g. with CRC_SIZE 4, a
	    // section length of 13 holds one program: 5 + 0 + 4 < 13 reads it, then 5 + 4 + 4 = 13
	    // stops.
	    while ((5 + programBytesRead + CRC_SIZE) < getSectionLength()) {
		ProgramInfo pInfo = new ProgramInfo();
		programBytesRead += pInfo.demux(stream);
		boolean found = false;

		int i = 0;
		// Programs are matched by PID, so a repeated PAT replaces an entry instead of adding a
		// duplicate.
		for (; i < programList.size(); i++) {
		    if (programList.elementAt(i).getProgramID() == pInfo
			    .getProgramID()) {
			found = true;
			break;
		    }
		}

		if (found == true)
		    programList.setElementAt(pInfo, i);
		else
		    programList.add(pInfo);
	    }
	    bytesRead += programBytesRead;

	    // The CRC is read and stored; nothing here checks it.
	    crc32 = readBytes(stream, CRC_SIZE);
	    bytesRead += CRC_SIZE;
	    return bytesRead;
	}

	// Dump to muxed buffer method
	/**
	 * Mux.
	 *
	 * @param muxedBufferOffset
	 *            the muxed buffer offset
	 * @param specificData
	 *            the specific data
	 * @return the long
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 */
	public long mux(int muxedBufferOffset, Object specificData)
		throws IOException {
	    // When patChanged is false the section is not rebuilt, and writeSection re-sends the bytes
	    // and streamAvail left from the last build.
	    int curOffset = muxedBufferOffset;

	    if (transportHeader.patChanged == true) {
		ProgramInfo curProgDetail;

		// Skip the section header, it is written once the length is known
		curOffset += TSMUX_SECTION_HDR_SIZE;

		// Each program adds a 4-byte entry after the reserved header space.
		for (int i = 0; i < programList.size(); i++) {
		    curProgDetail = programList.elementAt(i);
		    curOffset += curProgDetail.mux(curOffset, packetInfo);
		}

		// The section length counts the header and the entries, without the CRC.
		setSectionLength(curOffset - muxedBufferOffset);
		setSectionNumber(0);
		setLastSectionNumber(0);
		setVersionNumber(transportHeader.patVersion);
		setTransportStreamID(transportHeader.transportID);

		// The PAT's packetInfo was created with PID 0, so the table id written is 0 as well.
		setTableID(packetInfo.pid);

		// The header is written last, at the start of the section, once the entry bytes are known;
		// the length passed includes CRC_SIZE.
		int amountWritten = writeSectionHeader(packetInfo.buffer,
			muxedBufferOffset, getTableID(), getSectionLength()
				+ CRC_SIZE, getTransportStreamID(),
			getVersionNumber(), getSectionNumber(),
			getLastSectionNumber());

		Logger.log_assert(amountWritten == TSMUX_SECTION_HDR_SIZE, "Header size does not match with written amount. FIXMEEEEE....");

		// The CRC covers getSectionLength bytes from the section start, that is header and
		// entries, and is appended right after them.
		int crc = getCRC32(packetInfo.buffer, muxedBufferOffset,
			(int) getSectionLength());
		setCRC(crc);

		curOffset += writeBytes(packetInfo.buffer, curOffset, getCRC(),
			CRC_SIZE);

		// streamAvail tells writeSection how many section bytes to split into packets.
		packetInfo.streamAvail = curOffset - muxedBufferOffset;
		// Clearing patChanged stops rebuilds until startMuxer or reInit sets it again.
		transportHeader.patChanged = false;
		// The version is masked to 5 bits when written, so after 31 it wraps to 0.
		transportHeader.patVersion++;
	    }

	    // writeSection sends the section in as many packets as needed, all with the PAT's
	    // packetInfo and its continuity counter.
	    return transportHeader.writeSection(packetInfo);
	}

	/**
	 * Adds the program.
	 *
	 * @param programNum
	 *            the program num
	 * @param pmtPid
	 *            the pmt pid
	 * @return the program info
	 */
	private ProgramInfo addProgram(int programNum, int pmtPid) {
	    // Returns null once 253 programs exist; otherwise the new program, whose muxer state
	    // forces a first PMT write, is appended.
	    ProgramInfo retval = null;
	    if (programList.size() < 253) {
		retval = new ProgramInfo(programNum, pmtPid);
		programList.add(retval);
	    }
	    return retval;
	}

	/**
	 * Log header.
	 */
	@Override
	protected void logHeader() {
	    // Logs the parsed header and each program entry, including its PMT tables.
	    Logger.log_warn("******************* PAT Table Packet number = "
		    + packetNumber + "*************************");
	    Logger.log_warn("Pointer field = " + getPointerField());
	    Logger.log_warn("Table ID = " + getTableID());
	    Logger.log_warn("Section syntax indicator = "
		    + getSectionSyntaxIndicator());
	    Logger.log_warn("Section Length = " + getSectionLength());
	    Logger.log_warn("Transport ID = " + getTransportStreamID());
	    Logger.log_warn("Version number = " + getVersionNumber());
	    Logger.log_warn("Current/next indicator = "
		    + getCurrentNextIndicator());
	    Logger.log_warn("Section Start index = " + getSectionNumber());
	    Logger.log_warn("Section end index = " + getLastSectionNumber());
	    for (int i = 0; i < programList.size(); i++) {
		programList.elementAt(i).logHeader();
	    }
	    Logger.log_warn("CRC = " + getCRC());
	    Logger.log_warn("******************* PAT Table *************************");
	}

	// GETTERS and SETTERS

	/**
	 * Gets the pointer field.
	 *
	 * @return the pointer field
	 */
	private long getPointerField() {
	    return ((pointerField & POINTER_FIELD_MASK) >> POINTER_FIELD_SHIFT);
	}

	/**
	 * Sets the pointer field.
	 *
	 * @param pointerField
	 *            the new pointer field
	 */
	private void setPointerField(long pointerField) {
	    this.pointerField = ((pointerField << POINTER_FIELD_SHIFT) & POINTER_FIELD_MASK);
	}

	/**
	 * Gets the table id.
	 *
	 * @return the table id
	 */
	private long getTableID() {
	    return ((tableID & TABLE_ID_MASK) >> TABLE_ID_SHIFT);
	}

	/**
	 * Sets the table id.
	 *
	 * @param tableID
	 *            the new table id
	 */
	private void setTableID(long tableID) {
	    this.tableID = ((tableID << TABLE_ID_SHIFT) & TABLE_ID_MASK);
	}

	/**
	 * Gets the section syntax indicator.
	 *
	 * @return the section syntax indicator
	 */
	private boolean getSectionSyntaxIndicator() {
	    return ((sectionInfo & SECTION_SYNTAX_INDICATOR_MASK) != 0);
	}

	/**
	 * Sets the section syntax indicator.
	 *
	 * @param set
	 *            the new section syntax indicator
	 */
	private void setSectionSyntaxIndicator(boolean set) {
	    if (set) {
		sectionInfo |= SECTION_SYNTAX_INDICATOR_MASK;
	    } else {
		sectionInfo &= ~SECTION_SYNTAX_INDICATOR_MASK;
	    }
	}

	/**
	 * Gets the section length.
	 *
	 * @return the section length
	 */
	private long getSectionLength() {
	    // Low 12 bits of sectionInfo, which also holds the syntax indicator and reserved bits read
	    // from the stream.
	    return ((sectionInfo & SECTION_LENGTH_MASK) >> SECTION_LENGTH_SHIFT);
	}

	/**
	 * Sets the section length.
	 *
	 * @param length
	 *            the new section length
	 */
	private void setSectionLength(long length) {
	    this.sectionInfo |= ((length << SECTION_LENGTH_SHIFT) & SECTION_LENGTH_MASK);
	}

	/**
	 * Gets the transport stream id.
	 *
	 * @return the transport stream id
	 */
	private long getTransportStreamID() {
	    return ((transportStreamID & TRANSPORT_STREAM_ID_MASK) >> TRANSPORT_STREAM_ID_SHIFT);
	}

	/**
	 * Sets the transport stream id.
	 *
	 * @param transportStreamID
	 *            the new transport stream id
	 */
	private void setTransportStreamID(long transportStreamID) {
	    this.transportStreamID = ((transportStreamID << TRANSPORT_STREAM_ID_SHIFT) & TRANSPORT_STREAM_ID_MASK);
	}

	/**
	 * Gets the version number.
	 *
	 * @return the version number
	 */
	private long getVersionNumber() {
	    // The version sits in bits 5 to 1 of the version byte, above the current/next bit; e.g.
	    // 0x0B gives version 5 and current/next 1.
	    return ((versionInfo & VERSION_NUMBER_MASK) >> VERSION_NUMBER_SHIFT);
	}

	/**
	 * Sets the version number.
	 *
	 * @param version
	 *            the new version number
	 */
	private void setVersionNumber(long version) {
	    this.versionInfo |= ((version << VERSION_NUMBER_SHIFT) & VERSION_NUMBER_MASK);
	}

	/**
	 * Gets the current next indicator.
	 *
	 * @return the current next indicator
	 */
	private boolean getCurrentNextIndicator() {
	    return ((versionInfo & CURRENT_NEXT_INDICATOR_MASK) != 0);
	}

	/**
	 * Sets the current next indicator.
	 *
	 * @param set
	 *            the new current next indicator
	 */
	private void setCurrentNextIndicator(boolean set) {
	    if (set) {
		versionInfo |= CURRENT_NEXT_INDICATOR_MASK;
	    } else {
		versionInfo &= ~CURRENT_NEXT_INDICATOR_MASK;
	    }
	}

	/**
	 * Gets the section number.
	 *
	 * @return the section number
	 */
	private long getSectionNumber() {
	    return ((sectionNumber & SECTION_NUMBER_MASK) >> SECTION_NUMBER_SHIFT);
	}

	/**
	 * Sets the section number.
	 *
	 * @param sectionNum
	 *            the new section number
	 */
	private void setSectionNumber(long sectionNum) {
	    this.sectionNumber = ((sectionNum << SECTION_NUMBER_SHIFT) & SECTION_NUMBER_MASK);
	}

	/**
	 * Gets the last section number.
	 *
	 * @return the last section number
	 */
	private long getLastSectionNumber() {
	    return ((lastSectionNumber & LAST_SECTION_NUMBER_MASK) >> LAST_SECTION_NUMBER_SHIFT);
	}

	/**
	 * Sets the last section number.
	 *
	 * @param sectionNum
	 *            the new last section number
	 */
	private void setLastSectionNumber(long sectionNum) {
	    this.lastSectionNumber = ((sectionNum << LAST_SECTION_NUMBER_SHIFT) & LAST_SECTION_NUMBER_MASK);
	}

	/**
	 * Gets the crc.
	 *
	 * @return the crc
	 */
	private long getCRC() {
	    return crc32;
	}

	/**
	 * Sets the crc.
	 *
	 * @param crc
	 *            the new crc
	 */
	private void setCRC(int crc) {
	    this.crc32 = crc;
	}

	/**
	 * Gets the program.
	 *
	 * @param pid
	 *            the pid
	 * @return the program
	 */
	public ProgramInfo getProgram(long pid) {
	    // Returns the program whose PID matches, or null; the check after the loop is needed
	    // because program otherwise keeps the last element examined.
	    boolean retval = false;
	    ProgramInfo program = null;
	    for (int i = 0; i < programList.size(); i++) {
		program = programList.elementAt(i);
		if (program.getProgramID() == pid) {
		    retval = true;
		} else {
		    retval = false;
		}

		if (retval == true)
		    break;
	    }

	    if (retval == false) {
		program = null;
	    }

	    return program;
	}

	/**
	 * Gets the stream.
	 *
	 * @param pid
	 *            the pid
	 * @return the stream
	 */
	public PMTProgramMap.ProgramInfoDetail getStream(short pid) {
	    // Searches every program's PMT streams by elementary PID and returns the first match or
	    // null.
	    PMTProgramMap.ProgramInfoDetail retval = null;

	    for (int i = 0; i < programList.size(); i++) {
		retval = programList.elementAt(i).getStream(pid);
		if (retval != null) {
		    break;
		}
	    }
	    return retval;
	}

	/**
	 * The Class ProgramInfo.
	 */
	private class ProgramInfo extends Parser {

	    /** The Constant PROGRAM_NUM_SHIFT. */
	    private static final int PROGRAM_NUM_SHIFT = 0;

	    /** The Constant PROGRAM_NUM_MASK. */
	    private static final int PROGRAM_NUM_MASK = 0xFFFF;

	    /** The Constant PROGRAM_PID_SHIFT. */
	    private static final int PROGRAM_PID_SHIFT = 0;

	    /** The Constant PROGRAM_PID_MASK. */
	    private static final int PROGRAM_PID_MASK = 0x1FFF;

	    /** The program number. */
	    private long programNumber = 0;

	    /** The program id. */
	    private long programID = 0;

	    /** The program pmt table. */
	    private Vector<PMTProgramMap> programPMTtable = new Vector<PMTProgramMap>();

	    /** The pmt version. */
	    private int pmtVersion = 0;

	    /** The pmt changed. */
	    private boolean pmtChanged = false;

	    /** The pmt frequency. */
	    private long pmtFrequency = TSMUX_DEFAULT_PMT_FREQ;

	    /** The last pmt ts. */
	    private long lastPmtTs = -1;

	    /** The pmt pid. */
	    private int pmtPid = 0;

	    /** The last pcr. */
	    private long lastPcr = -1;

	    /**
	     * Instantiates a new program info.
	     */
	    protected ProgramInfo() {
		// Used by demux: the muxer state keeps its field defaults, so pmtChanged stays false and
		// lastPmtTs stays -1.
		programNumber = 0;
		programID = 0;
	    }

	    /**
	     * Instantiates a new program info.
	     *
	     * @param programNum
	     *            the program num
	     * @param pid
	     *            the pid
	     */
	    protected ProgramInfo(int programNum, int pid) {
		// Used by the muxer: initMuxer forces a first PMT write, and a single PMT keyed by this
		// program's PID is created, which addStream later finds by that PID.
		initMuxer();
		this.setProgramID(pid);
		this.setProgramNumber(programNum);
		programPMTtable.add(new PMTProgramMap(getProgramID()));
	    }

	    /**
	     * Inits the.
	     */
	    @Override
	    protected void init() {
		programNumber = 0;
		programID = 0;
		// Drops the PMT tables but resets the muxer state as for a new program.
		programPMTtable.removeAllElements();
		initMuxer();
	    }

	    /**
	     * Inits the muxer.
	     */
	    private void initMuxer() {
		// pmtChanged true makes the next PMTProgramMap.mux rebuild the section; lastPmtTs -1 makes
		// writePmt send it at once.
		pmtChanged = true;
		pmtFrequency = TSMUX_DEFAULT_PMT_FREQ;
		lastPmtTs = -1;
		lastPcr = -1;
	    }

	    /**
	     * Demux.
	     *
	     * @param stream
	     *            the stream
	     * @return the long
	     * @throws IOException
	     *             Signals that an I/O exception has occurred.
	     */
	    @Override
	    protected long demux(DataInputStream stream) throws IOException {
		// Each PAT entry is 4 bytes: the program number, then the PMT PID with three reserved bits
		// above it.
		long retval = 0;

		programNumber = readBytes(stream, 2);
		retval += 2;

		programID = readBytes(stream, 2);
		retval += 2;
		return retval;
	    }

	    /**
	     * Mux.
	     *
	     * @param muxedBufferOffset
	     *            the muxed buffer offset
	     * @param specificData
	     *            the specific data
	     * @return the long
	     * @throws IOException
	     *             Signals that an I/O exception has occurred.
	     */
	    public long mux(int muxedBufferOffset, Object specificData)
		    throws IOException {
		TSMuxPacketInfo packetInfo = (TSMuxPacketInfo) specificData;
		int amountWritten = 0;

		amountWritten += writeBytes(packetInfo.buffer, muxedBufferOffset
			+ amountWritten, getProgramNumber(), 2);

		// 0xE000 sets the three reserved bits above the 13-bit PID; e.g. PID 4095 is written as
		// 0xEFFF.
		amountWritten += writeBytes(packetInfo.buffer, muxedBufferOffset
			+ amountWritten, 0xE000L | getProgramID(), 2);

		return amountWritten;
	    }

	    /**
	     * Log header.
	     */
	    @Override
	    protected void logHeader() {
		Logger.log_info("******************* PAT Program Info Packet number = "
			+ packetNumber + "*************************");
		Logger.log_info("Program number = " + getProgramNumber());
		Logger.log_info("Program ID = " + getProgramID());
		for (int i = 0; i < programPMTtable.size(); i++) {
		    programPMTtable.elementAt(i).logHeader();
		}
		Logger.log_info("******************* PAT Program Info *************************");
	    }

	    // GETTERS and SETTERS

	    /**
	     * Gets the program number.
	     *
	     * @return the program number
	     */
	    private long getProgramNumber() {
		return ((programNumber & PROGRAM_NUM_MASK) >> PROGRAM_NUM_SHIFT);
	    }

	    /**
	     * Sets the program number.
	     *
	     * @param programNum
	     *            the new program number
	     */
	    private void setProgramNumber(long programNum) {
		this.programNumber = ((programNum << PROGRAM_NUM_SHIFT) & PROGRAM_NUM_MASK);
	    }

	    /**
	     * Gets the program id.
	     *
	     * @return the program id
	     */
	    private long getProgramID() {
		// Masks off the reserved bits, so a parsed 0xE100 yields 256.
		return ((programID & PROGRAM_PID_MASK) >> PROGRAM_PID_SHIFT);
	    }

	    /**
	     * Sets the program id.
	     *
	     * @param progID
	     *            the new program id
	     */
	    private void setProgramID(long progID) {
		this.programID |= ((progID << PROGRAM_PID_SHIFT) & PROGRAM_PID_MASK);
	    }

	    /**
	     * Gets the stream.
	     *
	     * @param pid
	     *            the pid
	     * @return the stream
	     */
	    private PMTProgramMap.ProgramInfoDetail getStream(long pid) {
		// Returns the first PMT stream with this elementary PID, or null.
		boolean retval = false;
		PMTProgramMap.ProgramInfoDetail stream = null;

		for (int i = 0; i < programPMTtable.size(); i++) {
		    stream = programPMTtable.elementAt(i).getStream(pid);
		    if (stream != null) {
			retval = true;
		    } else {
			retval = false;
		    }

		    if (retval == true)
			break;
		}
		if (retval == false)
		    stream = null;

		return stream;
	    }

	    /**
	     * Parses the pmt.
	     *
	     * @param stream
	     *            the stream
	     * @return the long
	     * @throws IOException
	     *             Signals that an I/O exception has occurred.
	     */
	    public long parsePMT(DataInputStream stream) throws IOException {
		// Parses one PMT section into a new table and keeps it, replacing an existing table with
		// the same PCR PID; returns the bytes consumed.
		long bytesRead = 0;
		PMTProgramMap pInfo = new PMTProgramMap(0);
		bytesRead += pInfo.demux(stream);
		boolean found = false;

		int i = 0;
		for (; i < programPMTtable.size(); i++) {
		    if (programPMTtable.elementAt(i).getPCRPID() == pInfo
			    .getPCRPID()) {
			found = true;
			break;
		    }
		}

		if (found == true)
		    programPMTtable.setElementAt(pInfo, i);
		else
		    programPMTtable.add(pInfo);

		return bytesRead;
	    }

	    /**
	     * Adds the stream.
	     *
	     * @param pmtPid
	     *            the pid of the PMT table
	     * @param streamType
	     *            the stream type
	     * @param pid
	     *            the pid
	     * @param isPCR
	     *            the is pcr
	     * @return the program info detail
	     */
	    public PMTProgramMap.ProgramInfoDetail addStream(long pmtPid, int streamType,
		    int pid, boolean isPCR) {
		// Finds this program's PMT by its PID; startMuxer passes getProgramID(), which matches the
		// PMT created by the two-argument constructor.
		PMTProgramMap streamTable = null;

		for (int i = 0; i < programPMTtable.size(); i++) {
		    if (programPMTtable.elementAt(i).getPid() == pmtPid) {
			streamTable = programPMTtable.elementAt(i);
			break;
		    }
		}

		Logger.log_assert(streamTable != null, "PMT table not found this is very unlikely");

		// Returns null when the stream type is not one that ProgramInfoDetail.addStream handles.
		return streamTable.addStream(streamType, pid, isPCR);
	    }

	    /**
	     * Write pmt.
	     *
	     * @throws IOException
	     *             Signals that an I/O exception has occurred.
	     */
	    public void writePmt() throws IOException {
		// Passes this program so that each PMT reads pmtChanged and pmtVersion from it and updates
		// them after a rebuild.
		for (int i = 0; i < programPMTtable.size(); i++) {
		    programPMTtable.elementAt(i).mux(0, this);
		}
	    }
	}

    }

    /**
     * The Class PESPacketHeader.
     */
    private class PESPacketHeader extends Parser {

	/** The Constant PACKET_START_CODE. */
	private static final int PACKET_START_CODE = 1;

	/** The Constant PES_PACKET_LENGTH_MASK. */
	private static final int PES_PACKET_LENGTH_MASK = 0xFFFF;

	/** The Constant PES_PACKET_LENGTH_SHIFT. */
	private static final int PES_PACKET_LENGTH_SHIFT = 0;

	/** The Constant READ_STATE_INIT. */
	private static final int READ_STATE_INIT = 0;

	/** The Constant READ_STATE_ADTS_SEARCH. */
	private static final int READ_STATE_ADTS_SEARCH = 1;

	/** The Constant READ_STATE_ADTS_FOUND. */
	private static final int READ_STATE_ADTS_FOUND = 2;

	/** The Constant READ_STATE_MAGIC_SEARCH. */
	private static final int READ_STATE_MAGIC_SEARCH = 3;

	/** The Constant READ_STATE_MAGIC_FOUND. */
	private static final int READ_STATE_MAGIC_FOUND = 4;

	/** The Constant READ_STATE_FOUND_NON_VCL. */
	private static final int READ_STATE_FOUND_NON_VCL = 5;

	/** The Constant READ_STATE_FOUND_VCL. */
	private static final int READ_STATE_FOUND_VCL = 6;

	/** The packet start code prefix. */
	private long packetStartCodePrefix = 0;

	/** The stream id. */
	private long streamID = 0;

	/** The pes packet length. */
	private long pesPacketLength = 0;

	/** The frame length. */
	private long frameLength = 0;

	/** The optional header. */
	private OptionalPESHeader optionalHeader = new OptionalPESHeader();

	/** The frame. */
	private InputFrame frame = null;

	/** The frame queue. */
	private Vector<InputFrame> frameQueue = new Vector<InputFrame>();

	/** The nal type. */
	private byte nalType = -1;

	/** The found NAL in current PES. */
	private boolean foundNALInCurrentPES = false;

	/** The magic. */
	private MagicStatus magic = new MagicStatus();

	/** The adts. */
	private ADTSHeader adts = new ADTSHeader();

	/**
	 * Number of audio frame we had seen in current PES audio packet, this
	 * will be useful to calculate next audio frame PTS.
	 */
	private int audioFrameCountInPES = 0;

	/**
	 * Adding this variable to difference between timestamps of beginning of
	 * PES & frame.
	 */
	private long currentPts = 0;

	/** The search for nal in current PES. */
	private boolean searchForNalInCurrentPES = false;

	/** The search for adts in current PES. */
	private boolean searchForAdtsInCurrentPES = false;

	/** The read state. */
	private int readState = READ_STATE_INIT;

	/** The adts set. */
	private boolean adtsSet = false;

	/**
	 * Inits the.
	 */
	@Override
	protected void init() {
	    // Called after a PES is fully muxed, when demux reports a restart, and by reInit and
	    // muxerInit. Besides the header fields it clears the NAL and ADTS search state, frees
	    // queued frames and resets the buffer of the frame in progress, so undelivered data is
	    // dropped.
	    magic.reset();
	    packetStartCodePrefix = 0;
	    streamID = 0;
	    pesPacketLength = 0;
	    frameLength = 0;
	    nalType = -1;
	    optionalHeader.init();

	    foundNALInCurrentPES = false;

	    adts.init();
	    audioFrameCountInPES = 0;

	    currentPts = 0;

	    searchForNalInCurrentPES = false;
	    searchForAdtsInCurrentPES = false;
	    readState = READ_STATE_INIT;
	    adtsSet = false;

	    freeQueue();

	    // The frame in progress is reset rather than delivered.
	    if (frame != null) {
		frame.bufferReset();
		frame = null;
	    }
	}

	/**
	 * Demux.
	 *
	 * @param stream
	 *            the stream
	 * @return the long
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 */
	@Override
	protected long demux(DataInputStream stream) throws IOException {
	    // Reads the 6 fixed bytes and the optional header, leaving pesPacketLength as the payload
	    // bytes still to come; returns the bytes consumed so TransportHeader.demux can work out
	    // what is left of the packet.
	    long bytesRead = 0;

	    // Three bytes, compared later with PACKET_START_CODE 1, that is 00 00 01.
	    packetStartCodePrefix = readBytes(stream, 3);
	    bytesRead += 3;
	    streamID = readBytes(stream, 1);
	    bytesRead += 1;
	    // The PES length counts everything after this field, so it includes the optional header.
	    pesPacketLength = readBytes(stream, 2);
	    bytesRead += 2;

	    long length = optionalHeader.demux(stream);
	    bytesRead += length;
	    // From here pesPacketLength counts only elementary stream bytes, which updateAmountRead
	    // decrements as payload is consumed.
	    pesPacketLength -= length;

	    // For Vulkano video, 6 bytes need to be skipped after optional header
	    if (isVideoStream() && isVulkano()) {
  	        stream.skipBytes(6);
  	        // The skipped bytes also come off pesPacketLength and count toward bytesRead, so the
  	        // two stay consistent.
  	        pesPacketLength -= 6;
	        bytesRead += 6;
	    }

	    return bytesRead;
	}

	/**
	 * Mux.
	 *
	 * @param muxedBufferOffset
	 *            the muxed buffer offset
	 * @param specificData
	 *            the specific data
	 * @return the long
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 */
	public long mux(int muxedBufferOffset, Object specificData)
		throws IOException {

	    // Writes one transport packet of the current PES per call into muxedStream and returns the
	    // PES bytes still to write; the caller repeats until 0.
	    PMTProgramMap.ProgramInfoDetail stream = (PMTProgramMap.ProgramInfoDetail) specificData;
	    TSMuxPacketInfo packetInfo = stream.packetInfo;
	    // The frame at currentIndex is the one this packet starts in.
	    InputFrame frame = packetInfo.packetqueue.elementAt(packetInfo.currentIndex);

	    // At state 0 a new PES begins: the PTS and DTS flags are recomputed from this frame, and
	    // streamAvail is set to the whole PES so TransportHeader.mux can tell whether stuffing is
	    // needed.
	    if (packetInfo.state == 0) {
		// Clears the flags left from the previous PES before choosing again.
		packetInfo.flags &= ~(TSMUX_PACKET_FLAG_PES_WRITE_PTS | TSMUX_PACKET_FLAG_PES_WRITE_PTS_DTS);

		// if both PTS and DTS are valid then write them
		if ((frame.pts != -1)
			&& (frame.dts != -1)) {
		    // Both timestamps are valid, so a 10-byte PTS and DTS pair will be written.
		    packetInfo.flags |= TSMUX_PACKET_FLAG_PES_WRITE_PTS_DTS;
		    packetInfo.lastPts = frame.pts;
		    packetInfo.lastDts = frame.dts;
		} else if (frame.pts != -1) {
		    // Only the PTS is valid, so 5 bytes will be written.
		    packetInfo.flags |= TSMUX_PACKET_FLAG_PES_WRITE_PTS;
		    packetInfo.lastPts = frame.pts;
		}

		// Frame bytes + 6 fixed header bytes + optional header; e.g. a 1000-byte frame with PTS
		// and DTS gives 1000 + 6 + 13 = 1019. setHeaderLength also stores the size that
		// getHeaderLength returns below.
		stream.packetInfo.streamAvail = frame.frameSizeForMuxer
			+ getHeaderLength(packetInfo)
			+ optionalHeader.setHeaderLength(packetInfo);
	    }

	    // The stream id is taken from the elementary PID and decides the audio or video packet
	    // type.
	    setStreamID(stream.getElementaryPID());
	    // The start code prefix is set only for the first packet of a PES.
	    setPacketStarted(packetInfo.state == 0);

	    // TransportHeader.mux writes the 4-byte header and any adaptation field and returns the
	    // payload room left; offset is where the payload starts, e.g. 184 bytes of room gives
	    // offset 4.
	    int payloadLength = (int) transportHeader.mux(0, packetInfo);

	    int offset = tsPacketLength - payloadLength;

	    if (packetInfo.state == 0) {
		// The first packet must hold the 6-byte header and the optional header; less room is
		// logged and thrown.
		if (payloadLength < getHeaderLength(packetInfo)
			+ optionalHeader.getHeaderLength()) {
		    try {
			throw new IllegalStateException(
				"FIXMEEEE::: We should not hit length mismatch here. payloadLength = "
					+ payloadLength
					+ " PES Hlength = "
					+ getHeaderLength(packetInfo)
					+ " OPtional HLEngth = "
					+ optionalHeader.setHeaderLength(packetInfo));
		    } catch (IllegalStateException excp) {
			Logger.log_exception(excp);
			throw excp;
		    }
		}

		// Start code 00 00 01, as the prefix holds 1 after setPacketStarted.
		offset += writeBytes(muxedStream, offset, packetStartCodePrefix,
			3);
		// One stream id byte from the elementary PID.
		offset += writeBytes(muxedStream, offset,
			stream.getElementaryPID(), 1);
		// A frame of size 0 or less is rejected before any length is written.
		if (frame.frameSizeForMuxer <= 0) {
		    try {
			throw new IllegalStateException(
				"Incorrect frame size... FIXME:::");
		    } catch (IllegalStateException excp) {
			Logger.log_exception(excp);
			throw excp;
		    }
		}
		// The PES length covers the optional header and the frame bytes, not the 6 fixed ones;
		// e.g. 13 + 1000 = 1013.
		setPESPacketLength(optionalHeader.getHeaderLength()
			+ frame.frameSizeForMuxer);
		// Lengths above 65535 are written as 0 by get16BitPESPacketLength.
		offset += writeBytes(muxedStream, offset,
			get16BitPESPacketLength(), 2);

		// The optional header is only written for streams with the full-header flag, which
		// addStream sets on every stream.
		if ((packetInfo.flags & TSMUX_PACKET_FLAG_PES_FULL_HEADER) != 0) {
		    int endIndex = offset;

		    // PTS and DTS must be set before the optional header's mux reads them.
		    setPTS(frame.pts);
		    setDTS(frame.dts);
		    offset += optionalHeader.mux(offset, packetInfo);
		    // Takes the optional header bytes off, so pesPacketLength now counts the frame bytes
		    // still to write.
		    pesPacketLength -= (offset - endIndex);
		    // The bytes written must equal the size setHeaderLength predicted, because the packet
		    // layout and the PES length were based on it.
		    if ((offset - endIndex) != optionalHeader.getHeaderLength()) {
			try {
			    throw new IllegalStateException(
				    "Size mismatch while writting optional header into mux stream. optionalHeader Actual = "
					    + (offset - endIndex)
					    + " Expected = "
					    + optionalHeader.getHeaderLength());
			} catch (IllegalStateException excp) {
			    Logger.log_exception(excp);
			    throw excp;
			}
		    }
		}

		// Payload room left after the PES header in this packet.
		payloadLength = tsPacketLength - offset;
		// Later calls for this PES skip the header and only copy frame data.
		packetInfo.state = 1;
	    }

	    Logger.log_assert(payloadLength <= (pesPacketLength), "Payload to write must ne <= Available length FIXMEEEEMEMEME.. payloadLength = "
		    + payloadLength
		    + " pesPacketLength = "
		    + pesPacketLength + " payloadOffset = " + offset);

	    int written = 0;
	    int avail;

	    /*
	     * Assume huge data came in. Now we need to know how much will be
	     * copied to TS buffer.
	     */

	    while (payloadLength > 0) {
		// Offset and payloadLength always add up to the packet length.
		Logger.log_assert(payloadLength == (tsPacketLength - offset), "Offset length mismatch. FIXMEEEE");
		frame = packetInfo.packetqueue.elementAt(packetInfo.currentIndex);
		// nalType records the flags of the frame being copied.
		nalType = frame.flags;

		setPTS(frame.pts);
		setDTS(frame.dts);

		// Bytes of this frame not yet muxed; tsMuxerOffset advances from frame.offset as data is
		// copied.
		avail = frame.sizeForMuxer
			- (frame.tsMuxerOffset - frame.offset);
		// On the last queued frame, the bytes left must equal the PES bytes left; otherwise the
		// frame is logged and an unchecked exception stops muxing.
		if ((packetInfo.currentIndex == packetInfo.packetqueue.size() - 1)
			&& getPESPacketLength() != avail) {
		    Logger.log_error("PES packet length = " + getPESPacketLength()
			    + " AVAILABLE = " + avail + " Payload length = "
			    + payloadLength);
		    frame.logFrameInfo();
		    throw new NullPointerException();
		}
		// Copies min(avail, payloadLength); e.g. 300 bytes left in the frame and 170 bytes of room
		// copies 170 and keeps the frame for the next packet.
		if (avail > payloadLength) {
		    written = payloadLength;
		} else {
		    written = avail;
		}

		System.arraycopy(frame.inp_frame, frame.tsMuxerOffset,
			muxedStream, offset, written);
		payloadLength -= written;
		frame.tsMuxerOffset += written;

		offset += written;
		pesPacketLength -= written;
		// The queue index advances only once the frame is used up, so a packet can end inside one
		// frame and the next packet continue from it.
		if (avail <= written) {
		    packetInfo.currentIndex++;
		}
	    }

	    // A video packet clears the outer discontinuity flag.
	    if (getPacketType() == 2) {
		discontinuity = false;
	    }

	    // streamAvail now counts the PES bytes still to write, so the next TransportHeader.mux
	    // adds stuffing when fewer than 184 remain.
	    packetInfo.streamAvail = pesPacketLength;
	    // Keeps only the full-header and extended-stream-id flags, so PCR, random access and
	    // discontinuity appear only in the first packet of a PES.
	    packetInfo.resetFlag();
	    // When the PES is finished, the header state and packet info go back to state 0 with no
	    // queue; init(false) keeps the continuity counter running.
	    if (getPESPacketLength() <= 0) {
		Logger.log_assert(getPESPacketLength() >= 0, "PES packet length must be >= 0 current = "
			+ getPESPacketLength());
		this.init();
		packetInfo.init(false);
	    }

	    // 0 tells M2TSDemuxer.mux to stop looping.
	    return getPESPacketLength();
	}

	/**
	 * Gets the header length.
	 *
	 * @param packetInfo
	 *            the packet info
	 * @return the long
	 */
	private long getHeaderLength(TSMuxPacketInfo packetInfo) {
	    // Fixed part of every PES header: the 3-byte prefix, the stream id and the 2-byte length.
	    return 6;
	}

	/**
	 * Log header.
	 */
	@Override
	protected void logHeader() {
	    Logger.log_warn("******************* PES HEADER Packet number = "
		    + packetNumber + "*************************");
	    Logger.log_warn("Packet start code prefix = "
		    + Long.toHexString(packetStartCodePrefix));
	    Logger.log_warn("Stream id Audio ??? = " + isAudioStream());
	    Logger.log_warn("Stream id Video ??? = " + isVideoStream());
	    Logger.log_warn("PES Packet length = " + getPESPacketLength());

	    optionalHeader.logHeader();
	    Logger.log_warn("**************** End of PES HEADER *********************");
	}

	// GETTERS and SETTERS

	/**
	 * Checks if is valid stream.
	 *
	 * @return true, if is valid stream
	 */
	private boolean isValidStream() {
	    // TransportHeader.demux only passes payload to a header for which this holds, so bytes
	    // before the first PES start on a PID are dropped.
	    return (isPacketStarted() && (isAudioStream() || isVideoStream()));
	}

	/**
	 * Checks if is packet started.
	 *
	 * @return true, if is packet started
	 */
	private boolean isPacketStarted() {
	    return (packetStartCodePrefix == PACKET_START_CODE);
	}

	/**
	 * Sets the packet started.
	 *
	 * @param set
	 *            the new packet started
	 */
	private void setPacketStarted(boolean set) {
	    if (set) {
		packetStartCodePrefix = PACKET_START_CODE;
	    } else {
		packetStartCodePrefix = 0;
	    }
	}

	/**
	 * Gets the packet type: 1 for audio, 2 for video, 0 otherwise.
	 *
	 * @return the packet type
	 */
	private int getPacketType() {
	    // 1 for audio, 2 for video and 0 otherwise, from the stream id ranges.
	    int retval = 0;
	    if (isAudioStream() == true) {
		retval = 1;
	    } else if (isVideoStream() == true) {
		retval = 2;
	    }
	    return retval;
	}

	/**
	 * Checks if is audio stream.
	 *
	 * @return true, if is audio stream
	 */
	private boolean isAudioStream() {
	    return ((streamID >= AUDIO_STREAM_ID_MIN) && (streamID <= AUDIO_STREAM_ID_MAX));
	}

	/**
	 * Checks if is video stream.
	 *
	 * @return true, if is video stream
	 */
	private boolean isVideoStream() {
	    return ((streamID >= VIDEO_STREAM_ID_MIN) && (streamID <= VIDEO_STREAM_ID_MAX));
	}

	/**
	 * Sets the stream id.
	 *
	 * @param id
	 *            the new stream id
	 */
	private void setStreamID(long id) {
	    this.streamID = id;
	}

	/**
	 * Gets the16 bit pes packet length.
	 *
	 * @return the16 bit pes packet length
	 */
	private short get16BitPESPacketLength() {
	    // e.g. 70000 does not fit the 16-bit field and is written as 0, a case that is only
	    // logged.
	    short retval = 0;
	    if (pesPacketLength <= 0xFFFF) {
		retval = (short) ((pesPacketLength << PES_PACKET_LENGTH_SHIFT) & PES_PACKET_LENGTH_MASK);
	    } else {
		Logger.log_assert(isVideoStream(), "Audio stream must not hit this case");
		Logger.log_error("Never Tested:: Video stream packet length = "
			+ pesPacketLength);
	    }
	    return retval;
	}

	/**
	 * Gets the pes packet length.
	 *
	 * @return the pes packet length
	 */
	private long getPESPacketLength() {
	    return pesPacketLength;
	}

	/**
	 * Sets the pes packet length.
	 *
	 * @param length
	 *            the new pes packet length
	 */
	private void setPESPacketLength(long length) {
	    this.pesPacketLength = length;
	}

	/**
	 * Gets the pts.
	 *
	 * @return the pts
	 */
	private long getPTS() {
	    return optionalHeader.getPTS();
	}

	/**
	 * Sets the pts.
	 *
	 * @param pts
	 *            the new pts
	 */
	private void setPTS(long pts) {
	    optionalHeader.setPTS(pts);
	}

	/**
	 * Gets the dts.
	 *
	 * @return the dts
	 */
	private long getDTS() {
	    return optionalHeader.getDTS();
	}

	/**
	 * Sets the dts.
	 *
	 * @param dts
	 *            the new dts
	 */
	private void setDTS(long dts) {
	    optionalHeader.setDTS(dts);
	}

	/**
	 * Gets the nal.
	 *
	 * @return the nal
	 */
	private byte getNal() {
	    return nalType;
	}

	/**
	 * Update amount read. Throws once the remaining amount is used up.
	 *
	 * @param total
	 *            the total
	 * @param read
	 *            the read
	 * @return the long
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 */
	private long updateAmountRead(long total, long read) throws IOException {
	    // Takes the read bytes off both pesPacketLength and the packet payload still to read. When
	    // that payload is used up it throws IOException, which is how the audio and video readers
	    // leave their loops at the end of a packet. TransportHeader.demux catches it, so reaching
	    // the end of a packet normally ends in this exception rather than in the while test.
	    pesPacketLength -= read;
	    long retval = (total - read);

	    if (retval <= 0) {
		throw new IOException("Partial frame received... logging it");
	    }
	    return retval;
	}

	/**
	 * Must iterate.
	 *
	 * @param payloadUnitStarted
	 *            the payload unit started
	 * @return true, if successful
	 */
	private boolean mustIterate(boolean payloadUnitStarted) {
	    boolean retval = (payloadUnitStarted || isAudioStream() || (isVideoStream() && !foundNALInCurrentPES));

	    if ((retval == false) && isVideoStream()) {
		if (nalType != -1) {
		    // Non-VCL NAL unit types 6 to 13
		    switch (nalType & NAL_TYPE_BIT_MASK) {
		    case NAL_TYPE_SEI:
		    case NAL_TYPE_SPS:
		    case NAL_TYPE_PPS:
		    case NAL_TYPE_ACCESS_UNIT_DELIMITTER:
		    case NAL_TYPE_END_OF_SEQUENCE:
		    case NAL_TYPE_END_OF_STREAM:
		    case NAL_TYPE_FILLER_DATA:
		    case NAL_TYPE_SPS_EXTENTION:
			retval = true;
			break;
		    default:
			break;

		    }
		} else
		    retval = true;
	    }

	    return retval;
	}

	/**
	 * Checks if is vcl.
	 *
	 * @param nalType
	 *            the nal type
	 * @return true, if is vcl
	 */
	private boolean isVCL(int nalType) {
	    // The listed non-VCL types and an unread type of -1 give false; every other type, slices
	    // included, gives true.
	    boolean retval = true;
	    if (nalType != -1) {
		// Non-VCL NAL unit types 6 to 13
		switch (nalType & NAL_TYPE_BIT_MASK) {
		case NAL_TYPE_SEI:
		case NAL_TYPE_SPS:
		case NAL_TYPE_PPS:
		case NAL_TYPE_ACCESS_UNIT_DELIMITTER:
		case NAL_TYPE_END_OF_SEQUENCE:
		case NAL_TYPE_END_OF_STREAM:
		case NAL_TYPE_FILLER_DATA:
		case NAL_TYPE_SPS_EXTENTION:
		    retval = false;
		    break;
		default:
		    break;

		}
	    } else
		retval = false;

	    return retval;
	}

	/**
	 * Read audio stream.
	 *
	 * @param stream
	 *            the stream
	 * @param length
	 *            the length
	 * @param payloadUnitStarted
	 *            the payload unit started
	 * @return true, if successful
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 */
	private boolean readAudioStream(DataInputStream stream, long length,
		boolean payloadUnitStarted) throws IOException {
	    // Handles one packet's PES payload. In the search state ADTS header bytes are gathered,
	    // possibly across packets; in the found state frame bytes are copied; each finished frame
	    // is delivered before a new one is taken. Ends by the IOException from updateAmountRead or
	    // on an invalid size.
	    boolean retval = false;

	    if (frame == null) {
		// A frame is taken from the pool on the first call and after each delivery.
		frame = AudioInputFrame.getAudioFrame();
	    }

	    /*
	     * For audio we cant assume every packet starts with ADTS, we need to
	     * detect
	     */
	    if (payloadUnitStarted == true) {
		// new PES starting position for first ADTS frame
		if (optionalHeader.getDataAlignmentIndicator() == true) {
		    // Data alignment means the PES starts with an ADTS header, so frame timing restarts
		    // from this PES's PTS.
		    currentPts = optionalHeader.getPTS();
		    audioFrameCountInPES = 0;
		} else {
		    // Otherwise the frame in progress belongs to the previous PES; the frame count is
		    // reset once it completes.
		    searchForAdtsInCurrentPES = true;
		}
	    }
	    do {
		if (readState == READ_STATE_INIT) {
		    // The PES PTS is the base from which the frame PTS values are counted.
		    currentPts = optionalHeader.getPTS();
		    readState = READ_STATE_ADTS_SEARCH;
		}

		if (readState == READ_STATE_ADTS_SEARCH) {
		    // parse returns the bytes it took; a header that spans packets needs several calls.
		    long parsed = adts.parse(stream, length);

		    if (adts.adtsFound() == true) {
			// Sampling rate and channel count are reported only once, until init clears adtsSet.
			if (adtsSet == false) {
			    callback.setAudioParams(adts.getSamplingRate(),
				    adts.getChannelCount());
			    adtsSet = true;
			}
			// 1024 samples per AAC frame in a 90 kHz clock
			long frameduration = (1024 * TSMUX_CLOCK_FREQ)
				/ adts.getSamplingRate();
			// The PTS of frame n in the PES is base + n * duration; e.g. at 48000 Hz with a 90000
			// clock the duration is 1920, so frame n=2 of a PES at 90000 gets 93840.
			this.frame.mp4pts = this.frame.pts = currentPts
				+ audioFrameCountInPES * frameduration;

			audioFrameCountInPES++; // Increase current frame number.

			readState = READ_STATE_ADTS_FOUND;
		    }
		    // Throws at the end of the payload, ending this packet with the header state kept for
		    // the next one.
		    length = updateAmountRead(length, parsed);
		}

		if (readState == READ_STATE_ADTS_FOUND) {
		    Logger.log_assert(length > 0, "Size of TS packet remaining to read is incorrect. Size = "
			    + length);
		    long read = 0L;

		    // Copies whatever part of the frame is in this packet; the rest comes in later
		    // packets.
		    if (length >= adts.frame_size) {
			read = adts.frame_size;
		    } else {
			read = length;
		    }

		    // A negative count, or one that would overrun the frame buffer, drops the rest of the
		    // packet and the frame, and the thrown IOException ends this packet.
		    if (read < 0
			    || (frame.offset + frame.size + read) > frame.inp_frame.length) {
			Logger.log_error("Invalid ADTS frame size " + adts.frame_size
				+ " in packet " + packetNumber);
			stream.skipBytes((int) length);
			pesPacketLength -= length;
			adts.init();
			frame.bufferReset();
			frame = null;
			readState = READ_STATE_ADTS_SEARCH;
			throw new IOException("Invalid ADTS frame size");
		    }

		    stream.read(frame.inp_frame, frame.offset + frame.size,
			    (int) read);
		    frame.size += read;
		    frame.frame_size += read;

		    // The ADTS header's frame_size counts the frame bytes still to read.
		    adts.frame_size -= read;
		    Logger.log_assert(adts.frame_size >= 0, "INvalid ADTS frame size calculated value = "
			    + adts.frame_size);

		    // The whole frame has been read: it is delivered complete, and a fresh frame and
		    // header search begin.
		    if ((adts.frame_size == 0) == true) {
			retval = false;

			deliverFrames(true, retval);
			adts.init();
			// The leftover frame of an unaligned PES is done, so counting restarts for the frames
			// of the current PES.
			if (searchForAdtsInCurrentPES == true) {
			    searchForAdtsInCurrentPES = false;
			    audioFrameCountInPES = 0;
			}
			currentPts = optionalHeader.getPTS();
			frame = AudioInputFrame.getAudioFrame();
			readState = READ_STATE_ADTS_SEARCH;

		    }
		    length = updateAmountRead(length, read);
		}
	    } while (length > 0);
	    return retval;
	}

	/**
	 * Read video stream.
	 *
	 * @param stream
	 *            the stream
	 * @param length
	 *            the length
	 * @param payloadUnitStarted
	 *            the payload unit started
	 * @return true, if successful
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 */
	private boolean readVideoStream(DataInputStream stream, long length,
		boolean payloadUnitStarted) throws IOException {
	    // Rebuilds NAL units from one packet's PES payload. It searches for 00 00 01 or 00 00 00
	    // 01 start codes, reads the NAL header byte, and fills pooled frames that each begin with
	    // a 3-byte start code. Non-VCL units are copied byte by byte while looking for the next
	    // start code. Slices are copied in bulk to the end of the packet unless a start code must
	    // be searched for. Until an IDR slice sets keyFrame, slice bytes are skipped.
	    boolean retval = false;
	    boolean nalFound = false;
	    boolean magicInPreviousPacket = false;
	    long orgLength = length;

	    // Without a key frame, each new PES restarts the search.
	    if (payloadUnitStarted == true && keyFrame == false) {
	       readState = READ_STATE_INIT;
	    } else if (payloadUnitStarted == true && readState == READ_STATE_FOUND_VCL) {
		if (packetNumber == 17)
		    Logger.log("STN Bytes "
			    + Integer.toHexString(frame.inp_frame[frame.offset] & 0xFF)
			    + "/"
			    + Integer.toHexString(frame.inp_frame[frame.offset
				    + frame.size - 1] & 0xFF) + "/" + frame.size);

		if (optionalHeader.getDataAlignmentIndicator()) {
		    retval = false;
		    deliverFrames(true, retval);
		    searchForNalInCurrentPES = false;
		    readState = READ_STATE_INIT;
		} else
		    searchForNalInCurrentPES = true;

	    }

	    do {
	        // The PES PTS becomes the PTS of the NAL units that start after this point.
	        if (readState == READ_STATE_INIT) {
	            currentPts = optionalHeader.getPTS();
	            readState = READ_STATE_MAGIC_SEARCH;
	        }

	        if (readState == READ_STATE_MAGIC_SEARCH) {
	            // Bytes before the first start code are dropped
	            while (magic.magicFound(stream, length) == false) {
	                // No start code yet: the oldest window byte is dropped, and getAndReset
	                // returns the bytes this probe took from the stream.
	                magic.getNextByte();
	                length = updateAmountRead(length, magic.getAndReset());
	            }
	            readState = READ_STATE_MAGIC_FOUND;
	            // Counts the start code bytes consumed by the matching probe.
	            length = updateAmountRead(length, magic.getAndReset());
	        }

	        if (readState == READ_STATE_MAGIC_FOUND) {
	            // The NAL header byte decides between the VCL and non-VCL paths.
	            nalType = (byte) readBytes(stream, 1);
	            if (isVCL(nalType) == true) {
	                readState = READ_STATE_FOUND_VCL;
	            } else {
	                readState = READ_STATE_FOUND_NON_VCL;
	            }
	            // nalFound marks that a header byte was just read, so a new frame is started only
	            // once per NAL.
	            nalFound = true;
	        }

	        if (readState == READ_STATE_FOUND_NON_VCL) {
	            if (nalFound == true) {
	                retval = false;

	                // The previous frame, if any, ends at this start code and is delivered
	                // complete.
	                deliverFrames(true, retval);
	                frameLength = 0;
	                frame = VideoInputFrame.getVideoFrame();
	                frame.size = 0;
	                // Each frame begins with 00 00 01, whichever start code form was found.
	                appendNALStartCode(frame);
	                frameLength = frame.size;
	                // flags carries the NAL header byte; both the dump and the callback see it
	                // there.
	                frame.flags = nalType;
	                frame.mp4pts = frame.pts = currentPts;

	                frame.inp_frame[frame.offset + frame.size] = nalType;
	                frame.size++;
	                frameLength++;
	                // Accounts for the header byte already read by readBytes.
	                length = updateAmountRead(length, 1);
	            }

	            // Copies bytes until the next start code; the bytes forming the start code stay in
	            // the window and are not copied.
	            while (magic.magicFound(stream, length) == false) {
	                byte data = magic.getNextByte();
	                // Frame buffer is full, deliver it and continue in a new one
	                if ((frame.inp_frame.length) < (frame.offset + frame.size + 1)) {
	                    // The full frame goes out incomplete, and a continuation frame with the
	                    // same type and PTS takes the rest.
	                    retval = false;
	                    deliverFrames(false, retval);
	                    frame = VideoInputFrame.getVideoFrame();
	                    frame.flags = nalType;
	                    frame.mp4pts = frame.pts = currentPts;
	                }
	                frame.inp_frame[frame.offset + frame.size] = data;
	                frame.size++;
	                frameLength++;
	                length = updateAmountRead(length, magic.getAndReset());
	            }

	            // A start code was found, so the next iteration reads the next NAL header.
	            readState = READ_STATE_MAGIC_FOUND;
	            // A start code found within the first 3 bytes of a new PES began in the previous
	            // one, so the old PES PTS is kept for the next NAL; otherwise the new PES PTS
	            // applies.
	            if (payloadUnitStarted == true && ((orgLength - length) < 3)) {
	                magicInPreviousPacket = true;
	                Logger.log_info("RDS :: Magic byte started in previous pes packet " + packetNumber);
	            } else {
	                magicInPreviousPacket = false;
	                currentPts = optionalHeader.getPTS();
	            }
	            length = updateAmountRead(length, magic.getAndReset());
	        }

	        if (readState == READ_STATE_FOUND_VCL) {
	            // NAL unit type 5 is an IDR slice
	            if ((nalType & NAL_TYPE_BIT_MASK) == NAL_TYPE_CODED_SLICE_OF_IDR_PICTURE)
	                keyFrame = true;
	            // An IDR slice sets keyFrame; from then on slices are kept.
	            if (keyFrame) {
	                if (nalFound == true) {
	                    retval = false;
	                    // Starts a new frame for this slice, as for a non-VCL unit.
	                    deliverFrames(true, retval);
	                    frameLength = 0;
	                    frame = VideoInputFrame.getVideoFrame();
	                    frame.size = 0;
	                    appendNALStartCode(frame);
	                    frameLength = frame.size;
	                    frame.flags = nalType;
	                    frame.mp4pts = frame.pts = currentPts;
	                    frame.inp_frame[frame.offset + frame.size] = nalType;
	                    frame.size++;
	                    frameLength++;
	                    length = updateAmountRead(length, 1);
	                    // When the start code straddled two PES packets, the rest of this one is
	                    // scanned for another start code instead of being copied in bulk.
	                    if (magicInPreviousPacket == true) {
	                        searchForNalInCurrentPES = true;
	                        nalFound = false;
	                    } else {
	                        // Frame buffer is too small, deliver it and continue in a new one
	                        if ((frame.inp_frame.length) < (frame.offset + frame.size + length)) {
	                            // If the rest of the packet would overflow the buffer, the current
	                            // frame goes out incomplete and copying continues in a fresh one.
	                            retval = false;
	                            deliverFrames(false, retval);
	                            frame = VideoInputFrame.getVideoFrame();
	                            frame.flags = nalType;
	                            frame.mp4pts = frame.pts = currentPts;
	                        }
	                        // The rest of the packet payload is copied in one read; the slice goes
	                        // on in later packets until the next PES start.
	                        stream.read(frame.inp_frame, frame.offset + frame.size, (int) length);
	                        frame.size += length;
	                        frameLength += length;
	                        // Consuming everything makes updateAmountRead throw, which ends this
	                        // packet.
	                        length = updateAmountRead(length, length);
	                    }
	                } else {
	                    // Set when a PES began inside a slice without data alignment, or after a
	                    // straddled start code.
	                    if (searchForNalInCurrentPES) {
	                        if (packetNumber == 17)
	                            Logger.log("STN:: search.." + frame.size);
	                        while (magic.magicFound(stream, length) == false) {
	                            byte data = magic.getNextByte();
	                            // Frame buffer is full, deliver it and continue in a new one
	                            if ((frame.inp_frame.length) < (frame.offset + frame.size + 1)) {
	                                retval = false;
	                                deliverFrames(false, retval);
	                                frame = VideoInputFrame.getVideoFrame();
	                                frame.flags = nalType;
	                                frame.mp4pts = frame.pts = currentPts;
	                            }

	                            frame.inp_frame[frame.offset + frame.size] = data;
	                            frame.size++;
	                            frameLength++;
	                            length = updateAmountRead(length, magic.getAndReset());
	                        }

	                        if (packetNumber == 17)
	                            Logger.log("STN::found.." + frame.size);
	                        // A start code ends the search; the next iteration reads its NAL
	                        // header.
	                        searchForNalInCurrentPES = false;
	                        readState = READ_STATE_MAGIC_FOUND;

	                        if (payloadUnitStarted == true && ((orgLength - length) < 3)) {
	                            magicInPreviousPacket = true;
	                            Logger.log_info("RDS2 :: Magic byte started in previous packet " + packetNumber);
	                        } else {
	                            magicInPreviousPacket = false;
	                            currentPts = optionalHeader.getPTS();
	                        }

	                        length = updateAmountRead(length, magic.getAndReset());
	                    } else {
	                        // Frame buffer is too small, deliver it and continue in a new one
	                        if (frame != null && (frame.inp_frame.length) < (frame.offset + frame.size + length)) {
	                            // Same overflow handling as above, for a slice continuing from an
	                            // earlier packet.
	                            retval = false;
	                            deliverFrames(false, retval);
	                            frame = VideoInputFrame.getVideoFrame();
	                            frame.flags = nalType;
	                            frame.mp4pts = frame.pts = currentPts;
	                        }
	                        stream.read(frame.inp_frame, frame.offset + frame.size, (int) length);
	                        frame.size += length;
	                        frameLength += length;
	                        length = updateAmountRead(length, length);
	                    }
	                }
	            } else {
	                // No key frame yet, so the rest of the packet is skipped.
	                Logger.log("Skipping bytes as keyframe not found " + length + " pktnum " + packetNumber + " pts " + optionalHeader.getPTS());
	                // The header byte already read is taken off first, so the skip matches what is
	                // left.
	                if (nalFound)
	                    length = updateAmountRead(length, 1);
	                stream.skipBytes((int) length);
	                length = updateAmountRead(length, length);
	            }
	        }
	    } while (length > 0);

	    return retval;
	}

	/**
	 * Read stream.
	 *
	 * @param stream
	 *            the stream
	 * @param length
	 *            the length
	 * @param payloadStarted
	 *            the payload started
	 * @return true, if successful
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 */
	private boolean readStream(DataInputStream stream, long length,
		boolean payloadStarted) throws IOException {
	    // Dispatches by stream id; a stream in neither range is only logged.
	    boolean retval = false;
	    if (isAudioStream() == true) {
		retval = readAudioStream(stream, length, payloadStarted);
	    } else if (isVideoStream() == true) {
		retval = readVideoStream(stream, length, payloadStarted);
	    } else // This case must not hit.
	    {
		Logger.log_error("RDS :: Invalid stream type :: FIXMEEE");
	    }

	    return retval;
	}

	/**
	 * Append nal start code.
	 *
	 * @param myFrame
	 *            the my frame
	 */
	private void appendNALStartCode(InputFrame myFrame) {

	    // Append 3 bytes 0x 00 00 01 as NAL Header start
	    myFrame.inp_frame[0] = (byte) 0;
	    // Writes at indices 0 to 2 and grows size by 3, so callers set size to 0 first.
	    myFrame.inp_frame[1] = (byte) 0;
	    myFrame.inp_frame[2] = (byte) 1;
	    myFrame.size += 3;
	}

	// Just delete the entire queue
	/**
	 * Free queue.
	 */
	private void freeQueue() {
	    // Returns every queued frame to its pool through free and empties the queue.
	    for (int i = 0; i < frameQueue.size(); i++) {
		frameQueue.elementAt(i).free();
	    }
	    frameQueue.removeAllElements();
	}

	/**
	 * Deliver frames.
	 *
	 * @param frameComplete
	 *            the frame complete
	 * @param reset
	 *            the reset
	 */
	private void deliverFrames(boolean frameComplete, boolean reset) {
	    // Passes the current frame to the queueing overload and drops the reference, so callers
	    // fetch a new frame afterwards. A frame with a negative PTS is neither delivered nor
	    // cleared here.
	    if (rawDataParsing == true) {
		if ((frame != null) && (frame.pts >= 0)) {
		    // A zero PTS is logged but the frame is still delivered.
		    if (frame.pts == 0) {
			Logger.log_error("Zero pts " + packetNumber + " size "
				+ frame.size + "/" + frame.flags);
		    }
		    deliverFrames(frameComplete, frame);
		    frame = null;
		}
	    } else {
		if (frame != null) {
		    frame.bufferReset();
		}
	    }
	}

	// Queues frames and delivers them once the frame is complete.
	/**
	 * Deliver frames.
	 *
	 * @param frameComplete
	 *            the frame complete
	 * @param frame
	 *            the frame
	 */
	public void deliverFrames(boolean frameComplete, InputFrame frame) {
	    // Queues frames until one is marked complete, then dumps and hands every queued frame to
	    // the callback in order, empties the queue and calls waitForSpace once.
	    if (frame != null) {
		frame.frame_complete = frameComplete;
		frameQueue.add(frame);
		if (frameComplete == true) {
		    int queuedLength = 0;
		    for (int i = 0; i < frameQueue.size(); i++) {
			queuedLength += frameQueue.elementAt(i).size;
		    }

		    for (int i = 0; i < frameQueue.size(); i++) {
			InputFrame currentFrame = frameQueue.elementAt(i);

			// A frame without its own frame_size gets frameLength, the byte count of the NAL
			// gathered so far.
			if (currentFrame.frame_size == 0)
			    currentFrame.frame_size = (int) frameLength;

			dumpRawStream(currentFrame);
			callback.dataCallback(currentFrame);
		    }

		    frameQueue.removeAllElements();
		    callback.waitForSpace();
		}

	    }
	}

	/**
	 * The Class ADTSHeader.
	 */
	private class ADTSHeader {

	    /** The frame_size. */
	    private int frame_size = 0;

	    /** The buffer. */
	    private byte[] buffer = new byte[ADTS_HEADER_SIZE + ADTS_HEADER_CRC_SIZE];

	    /** The current offset. */
	    private int currentOffset = 0;

	    /** The adts found. */
	    private boolean adtsFound = false;

	    /**
	     * Checks if is valid.
	     *
	     * @return true, if is valid
	     */
	    public boolean isValid() {
		return frame_size > 0;
	    }

	    /**
	     * Inits the.
	     */
	    public void init() {
		// Clears the collected header bytes and counters so parse starts on a new header.
		currentOffset = 0;
		frame_size = 0;
		adtsFound = false;
		Arrays.fill(buffer, (byte) 0);
	    }

	    /**
	     * Adts found.
	     *
	     * @return true, if successful
	     */
	    public boolean adtsFound() {
		return adtsFound;
	    }

	    /**
	     * Gets the sampling rate.
	     *
	     * @return the sampling rate
	     */
	    private int getSamplingRate() {
		// Bytes 2 and 3 form a 16-bit value; ADTS_SAMPLING_MASK and the shift by 10 pick out the
		// 4-bit sampling index.
		short adtsBytes = (short) ((((buffer[2] & 0xFF) << 8) | (buffer[3] & 0xFF)) & 0xFFFF);
		int samplingFreq = 0;

		short samplingFreqIndex = (short) ((adtsBytes & ADTS_SAMPLING_MASK) >> 10);

		// e.g. index 3 gives 48000 and index 4 gives 44100; indices 13 to 15 return 0 after a log.
		switch (samplingFreqIndex) {
		case 0:
		    samplingFreq = 96000;
		    break;
		case 1:
		    samplingFreq = 88200;
		    break;
		case 2:
		    samplingFreq = 64000;
		    break;
		case 3:
		    samplingFreq = 48000;
		    break;
		case 4:
		    samplingFreq = 44100;
		    break;
		case 5:
		    samplingFreq = 32000;
		    break;
		case 6:
		    samplingFreq = 24000;
		    break;
		case 7:
		    samplingFreq = 22050;
		    break;
		case 8:
		    samplingFreq = 16000;
		    break;
		case 9:
		    samplingFreq = 12000;
		    break;
		case 10:
		    samplingFreq = 11025;
		    break;
		case 11:
		    samplingFreq = 8000;
		    break;
		case 12:
		    samplingFreq = 7350;
		    break;
		default:
		    Logger.log_error("FIXME:: Sampling frequency in not metioned in ADTS..");
		    break;
		}

		return samplingFreq;
	    }

	    /**
	     * Gets the channel count.
	     *
	     * @return the channel count
	     */
	    private int getChannelCount() {
		short adtsBytes = (short) ((((buffer[2] & 0xFF) << 8) | (buffer[3] & 0xFF)) & 0xFFFF);
		int channelCount = 0;

		// The 3-bit channel configuration: 1 to 6 map to themselves, 7 to 8 channels, and 0
		// returns 0 after a log.
		short chCountConfig = (short) (((adtsBytes & ADTS_CHANNEL_MASK) >> 6) & 0xFFFF);

		switch (chCountConfig) {
		case 1:
		    channelCount = 1;
		    break;
		case 2:
		    channelCount = 2;
		    break;
		case 3:
		    channelCount = 3;
		    break;
		case 4:
		    channelCount = 4;
		    break;
		case 5:
		    channelCount = 5;
		    break;
		case 6:
		    channelCount = 6;
		    break;
		case 7:
		    channelCount = 8;
		    break;
		default:
		    Logger.log_error("FIXME:: Channel config not handled "
			    + chCountConfig);
		    break;
		}

		return channelCount;
	    }

	    /**
	     * Parses the.
	     *
	     * @param stream
	     *            the stream
	     * @param totalLength
	     *            the total length
	     * @return the long
	     * @throws IOException
	     *             Signals that an I/O exception has occurred.
	     */
	    public long parse(DataInputStream stream, long totalLength)
		    throws IOException {
		// Collects the fixed-size header into buffer across calls until it is full, then checks
		// the sync word. Returns the bytes taken this call, so a header split across packets is
		// completed on the next one.
		adtsFound = false;
		long read = 0L;
		// Only the bytes still missing from the header are read.
		int readLen = buffer.length - currentOffset;

		if (totalLength >= readLen) {
		    read = readLen;
		} else {
		    read = totalLength;
		}

		stream.read(buffer, currentOffset, (int) read);
		currentOffset += read;

		// The checks run only once the buffer is full; until then adtsFound stays false.
		if (currentOffset == buffer.length) {
		    short adts_fixed_header = (short) ((((buffer[0] << 8) & 0xFF00) | (buffer[1] & 0xFF)) & 0xFFFF);

		    // Ignore the low 4 bits when checking the sync word
		    if ((short) (adts_fixed_header & ~0x000F) == ADTS_MAGIC_MASK) {
			// adtsFound is reset at the top of each call, so it reads true only for the call that
			// completed a valid header.
			adtsFound = true;
			boolean crcPresent = true;

			// When this bit is set there is no CRC, so the buffer holds bytes beyond the header.
			if ((adts_fixed_header & ADTS_CRC_BIT) != 0) {
			    crcPresent = false;
			    // No CRC present, the last 2 bytes read are payload
			    System.arraycopy(buffer, ADTS_HEADER_SIZE, frame.inp_frame,
				    frame.offset + frame.size, ADTS_HEADER_CRC_SIZE);
			    frame.size += ADTS_HEADER_CRC_SIZE;
			    frame.frame_size += ADTS_HEADER_CRC_SIZE;

			}

			// The 13-bit frame length spans bytes 3 to 5: the low 2 bits of byte 3, all of byte 4
			// and the top 3 bits of byte 5.
			adts.frame_size = ((buffer[3] & 0x03) << 11)
				| ((buffer[4] & 0xFF) << 3)
				| ((buffer[5] & 0xE0) >> 5);
			// The length includes the header, so the bytes already in buffer are taken off; e.g.
			// with a 9-byte buffer, a length of 371 leaves 362 bytes to copy.
			adts.frame_size -= buffer.length;

			// The dump gets 9 header bytes with a CRC or 7 without.
			if (dumpMode() == true) {
			    audioStream.write(buffer, 0,
				    (crcPresent == true) ? 9 : 7);
			}
			// The low 2 bits of byte 6 hold the number of AAC frames minus one; only single-frame
			// headers are handled, others are just logged.
			int noAACFrames = buffer[6] & 0x3;

			if (noAACFrames != 0)
			    Logger.log_error("FIXMMEE:: Not handled number of AAC frames = "
				    + noAACFrames);

		    } else {
			Logger.log_error("FIXME:: ADTS Parsing Failure.. Unable to detect Audio frame boundaries");
		    }
		}

		return read;
	    }
	}

	// The start code may span 2 packets
	/**
	 * The Class MagicStatus.
	 */
	private class MagicStatus {

	    /** The magic number. */
	    private byte[] magicNumber = new byte[4];

	    /** The pointer. */
	    private int pointer = 0;

	    /** The read amount. */
	    private int readAmount = 0;

	    /** The amount read. */
	    private long amountRead = 0;

	    /** The magic byte count. */
	    private int magicByteCount = 0;

	    /** The magic found. */
	    private boolean magicFound = false;

	    /**
	     * Magic found.
	     *
	     * @return true, if successful
	     */
	    protected boolean magicFound() {
		return magicFound;
	    }

	    /** Find 0 0 0 1 number OR 0 0 1. */
	    protected boolean magicFound(DataInputStream stream, long totalLength)
		    throws IOException {

		// Tops the 4-byte ring up to 3 bytes, reading only what is missing, then tests for 00 00
		// 01. Once a 4-byte code has been seen, it instead reads a fourth byte and tests for 00 00
		// 00 01. On a match the window empties; on a miss the caller pops a byte with getNextByte
		// and probes again, so the search slides one byte at a time. amountRead holds the bytes
		// this call took from the stream.
		magicFound = false;
		long read = 0L;

		// read up to 3 bytes to detect the magic number
		long remaining = (magicNumber.length - readAmount) - 1;

		// e.g. an empty window needs 3 bytes; after one getNextByte it holds 2 and needs only 1.
		if (remaining <= totalLength) {
		    read = remaining;
		} else {
		    read = totalLength;
		}

		for (int i = 0; i < read; i++) {
		    // New bytes go after the current window, wrapping around the 4-byte ring.
		    magicNumber[(pointer + (readAmount)) % magicNumber.length] = (byte) readBytes(stream, 1);
		    readAmount++;
		}

		// Fewer bytes than needed remain in this packet.
		if (remaining > read) {
		    // If they are not the last bytes of the PES, the IOException ends the packet.
		    // getAndReset clears only the counters, so the bytes already read stay in the ring and
		    // the search continues in the next packet.
		    if (read != pesPacketLength) {
			getAndReset();
			throw new IOException("Partial magic number");
		    } else {
			Logger.log_assert(read == readAmount, "ASSERT FAILED:: canRead = "
				+ read + " readAmount = " + readAmount);
			// At the very end of the PES the partial window is reported as a match.
			amountRead = read;
			return true;
		    }
		} else {
		    amountRead = read;

		    // magicByteCount is 0 until the first match, then 3 or 4 for the form that matched; 4
		    // selects the 4-byte test.
		    if ((magicByteCount != 0) && (magicByteCount != 3)) {
			// Once a 4-byte magic was seen only 4-byte magic is searched
			if (((magicByteCount == 0) || (magicByteCount == 4))
				&& (totalLength - readAmount > 0)) {
			    // The fourth byte is read only if the packet still has one.
			    magicNumber[(pointer + (readAmount))
				    % magicNumber.length] = (byte) readBytes(
				    stream, 1);
			    readAmount++;
			    amountRead++;
			    if ((magicNumber[(pointer + 0) % magicNumber.length] == 0)
				    && (magicNumber[(pointer + 1)
					    % magicNumber.length] == 0)
				    && (magicNumber[(pointer + 2)
					    % magicNumber.length] == 0)
				    && (magicNumber[(pointer + 3)
					    % magicNumber.length] == 1)) {
				magicFound = true;
				dumpMode();
				if (magicByteCount == 0)
				    Logger.log_info("Magic number of 4-byte found in packet "
					    + packetNumber
					    + " at offset "
					    + (tsPacketLength - totalLength - 1));

				magicByteCount = 4;
				// Empties the window so the start code bytes are not handed out by getNextByte.
				readAmount = 0;
				pointer = 0;
			    }
			}
		    } else if ((magicNumber[(pointer + 0) % magicNumber.length] == 0)
			    && (magicNumber[(pointer + 1)
				    % magicNumber.length] == 0)
			    && (magicNumber[(pointer + 2)
				    % magicNumber.length] == 1)) {
			magicFound = true;
			dumpMode();
			if (magicByteCount == 0)
			    Logger.log_info("Magic number of 3-byte found in packet "
				    + packetNumber
				    + " at offset "
				    + (tsPacketLength - totalLength - 1));
			// Later searches stay on the 3-byte test.
			magicByteCount = 3;
			readAmount = 0;
			pointer = 0;
		    }
		}
		return magicFound;
	    }

	    /**
	     * Gets the next byte.
	     *
	     * @return the next byte
	     */
	    protected byte getNextByte() {
		// Pops the oldest window byte; on the non-VCL path it becomes frame data.
		byte data = magicNumber[pointer];
		pointer = (pointer + 1) % magicNumber.length;
		readAmount--;
		return data;
	    }

	    /**
	     * Gets the and reset.
	     *
	     * @return the and reset
	     */
	    protected long getAndReset() {
		// Returns and clears the stream byte count of the last probe; the window bytes are kept.
		long retVal = amountRead;
		amountRead = 0;
		magicFound = false;
		return retVal;
	    }

	    /**
	     * Reset.
	     */
	    protected void reset() {
		// magicByteCount is kept, so the start code form chosen once holds across PES packets.
		readAmount = 0;
		pointer = 0;
		amountRead = 0;
		magicFound = false;
	    }
	}

	// This is PES optional header
	/**
	 * The Class OptionalPESHeader.
	 */
	private class OptionalPESHeader extends Parser {

	    /** The Constant TOP_MOST_BIT_MASK. */
	    private static final long TOP_MOST_BIT_MASK = 0xe;

	    /** The Constant BIT_MASK. */
	    private static final long BIT_MASK = 0xfffe;

	    /** The Constant PES_HEADER_LENGTH_SHIFT. */
	    private static final long PES_HEADER_LENGTH_SHIFT = 0;

	    /** The Constant PES_HEADER_LENGTH_MASK. */
	    private static final long PES_HEADER_LENGTH_MASK = 0xff;

	    /** The Constant MARKER_BIT_SHIFT. */
	    private static final int MARKER_BIT_SHIFT = 14;

	    /** The Constant MARKER_BIT_MASK. */
	    private static final int MARKER_BIT_MASK = 0x3 << MARKER_BIT_SHIFT;

	    /** The Constant SCRAMBLING_CONTROL_SHIFT. */
	    private static final int SCRAMBLING_CONTROL_SHIFT = 12;

	    /** The Constant SCRAMBLING_CONTROL_MASK. */
	    private static final int SCRAMBLING_CONTROL_MASK = 0x3 << SCRAMBLING_CONTROL_SHIFT;

	    /** The Constant PRIORITY_MASK. */
	    private static final int PRIORITY_MASK = 0x1 << 11;

	    /** The Constant DATA_ALIGNMENT_INDICATOR_MASK. */
	    private static final int DATA_ALIGNMENT_INDICATOR_MASK = 0x1 << 10;

	    /** The Constant COPYRIGHT_MASK. */
	    private static final int COPYRIGHT_MASK = 0x1 << 9;

	    /** The Constant ORIGINAL_OR_COPY_MASK. */
	    private static final int ORIGINAL_OR_COPY_MASK = 0x1 << 8;

	    /** The Constant PTS_DTS_INDICATOR_SHIFT. */
	    private static final int PTS_DTS_INDICATOR_SHIFT = 6;

	    /** The Constant PTS_DTS_INDICATOR_MASK. */
	    private static final int PTS_DTS_INDICATOR_MASK = 0x3 << PTS_DTS_INDICATOR_SHIFT;

	    /** The Constant ESCR_FLAG_MASK. */
	    private static final int ESCR_FLAG_MASK = 0x1 << 5;

	    /** The Constant ES_RATE_FLAG_MASK. */
	    private static final int ES_RATE_FLAG_MASK = 0x1 << 4;

	    /** The Constant DSM_TRICK_MODE_FLAG_MASK. */
	    private static final int DSM_TRICK_MODE_FLAG_MASK = 0x1 << 3;

	    /** The Constant ADDITIONAL_COPY_INFO_FLAG_MASK. */
	    private static final int ADDITIONAL_COPY_INFO_FLAG_MASK = 0x1 << 2;

	    /** The Constant CRC_FLAG_MASK. */
	    private static final int CRC_FLAG_MASK = 0x1 << 1;

	    /** The Constant EXTENTION_FLAG_MASK. */
	    private static final int EXTENTION_FLAG_MASK = 0x1;

	    /** The Constant PTS_BIT_MASK. */
	    private static final int PTS_BIT_MASK = 0x2;

	    /** The Constant DTS_BIT_MASK. */
	    private static final int DTS_BIT_MASK = 0x01;

	    /** The flag bits. */
	    private short flagBits = 0;

	    /** The pes header length. */
	    private short pesHeaderLength = 0;

	    /** The pts. */
	    private long pts = 0;

	    /** The dts. */
	    private long dts = 0;

	    /**
	     * Inits the.
	     */
	    @Override
	    protected void init() {
		flagBits = 0;
		pesHeaderLength = 0;
		pts = 0;
		dts = 0;
	    }

	    /**
	     * Demux.
	     *
	     * @param stream
	     *            the stream
	     * @return the long
	     * @throws IOException
	     *             Signals that an I/O exception has occurred.
	     */
	    @Override
	    protected long demux(DataInputStream stream) throws IOException {
		// Reads the 2 flag bytes and the header-data length, then the PTS and/or DTS as 5-byte
		// timestamps, and skips the rest of the header data. Returns the bytes consumed so the
		// caller can take them off the PES length.
		int retval = 0;

		flagBits = (short) readBytes(stream, 2);
		retval += 2;

		pesHeaderLength = (short) readBytes(stream, 1);
		retval++;

		// The 2-bit PTS/DTS indicator is 2 for PTS only and 3 for both; its bit 2 means PTS and
		// its bit 1 DTS.
		if (haveField(PTS_BIT_MASK) == true) {
		    pts = getTimestamp(stream);
		    retval += 5;
		}
		if (haveField(DTS_BIT_MASK) == true) {
		    dts = getTimestamp(stream);
		    retval += 5;
		}

		{
		    // Header data not yet read; e.g. a length of 10 with only a PTS read skips 5 bytes.
		    int skipBytes = getRemainingHeaderLength()
			    - (retval - (2 + 1));

		    stream.skipBytes(skipBytes);
		    retval += skipBytes;
		}

		return retval;
	    }

	    /**
	     * Gets the header length.
	     *
	     * @return the header length
	     */
	    private long getHeaderLength() {
		// After demux this is the header-data length byte; after setHeaderLength it is the full
		// optional header size including the 3 fixed bytes, which mux writes minus 3.
		return pesHeaderLength;
	    }

	    /**
	     * Sets the header length.
	     *
	     * @param packetInfo
	     *            the packet info
	     * @return the long
	     */
	    private long setHeaderLength(TSMuxPacketInfo packetInfo) {
		// Sizes the optional header before anything is written; e.g. PTS and DTS give 3 + 10 = 13,
		// PTS only gives 8, and no full-header flag gives 0.
		this.pesHeaderLength = 0;

		if ((packetInfo.flags & TSMUX_PACKET_FLAG_PES_FULL_HEADER) != 0) {
		    pesHeaderLength += 3;

		    if ((packetInfo.flags & TSMUX_PACKET_FLAG_PES_WRITE_PTS_DTS) != 0) {
			pesHeaderLength += 5 + 5;
		    } else if ((packetInfo.flags & TSMUX_PACKET_FLAG_PES_WRITE_PTS) != 0) {
			pesHeaderLength += 5;
		    }

		    if ((packetInfo.flags & TSMUX_PACKET_FLAG_PES_EXT_STREAMID) != 0) {
			pesHeaderLength += 3;
		    }

		}

		return pesHeaderLength;
	    }

	    /**
	     * Mux.
	     *
	     * @param offset
	     *            the offset
	     * @param specificData
	     *            the specific data
	     * @return the long
	     * @throws IOException
	     *             Signals that an I/O exception has occurred.
	     */
	    public long mux(int offset, Object specificData) throws IOException {
		// Writes the 2 flag bytes, the header-data length, the timestamps and the optional
		// extension at offset in muxedStream. Returns the byte count, which PESPacketHeader.mux
		// compares with getHeaderLength.
		int length = offset;
		TSMuxPacketInfo packetInfo = (TSMuxPacketInfo) specificData;

		// Marker value 2 sets the top two bits to binary 10.
		setMarkerBit(2);
		setScramblingControl(0);
		setPriority(false);
		setDataAlignmentIndicator(false);
		setCopyright(false);
		setOriginal(false);

		// Both PTS and DTS present, or only PTS
		if ((packetInfo.flags & TSMUX_PACKET_FLAG_PES_WRITE_PTS_DTS) != 0) {
		    setPTSorDTS(3);
		} else if ((packetInfo.flags & TSMUX_PACKET_FLAG_PES_WRITE_PTS) != 0) {
		    setPTSorDTS(2);
		}
		if ((packetInfo.flags & TSMUX_PACKET_FLAG_PES_EXT_STREAMID) != 0) {
		    setExtentionFlag(true);
		}

		length += writeBytes(muxedStream, length, flagBits, 2);

		Logger.log_assert(this.pesHeaderLength >= 3, "Invalid PES header length. FIXMEEEE");

		// The header-data length excludes the 3 fixed bytes; e.g. 13 is written as 10.
		length += writeBytes(
			muxedStream,
			length,
			(getHeaderLength() - 3),
			1);

		if ((packetInfo.flags & TSMUX_PACKET_FLAG_PES_WRITE_PTS_DTS) != 0) {
		    // Each timestamp starts with a 4-bit prefix: 3 for a PTS followed by a DTS, 1 for that
		    // DTS, and 2 for a lone PTS.
		    length += setTimestamp(
				muxedStream,
				length,
				3,
				getPTS());
		    length += setTimestamp(
				muxedStream,
				length,
				1,
			    	getDTS());
		} else if ((packetInfo.flags & TSMUX_PACKET_FLAG_PES_WRITE_PTS) != 0) {
		    length += setTimestamp(
			muxedStream,
			length,
			2,
			getPTS());
		}

		if ((packetInfo.flags & TSMUX_PACKET_FLAG_PES_EXT_STREAMID) != 0) {
		    // Writes three bytes, matching the 3 that setHeaderLength adds for the extended stream
		    // id; the last carries extendedElementaryPid with its top bit set.
		    length += writeBytes(
				muxedStream,
				length,
				0x0f,
				1);
		    // Flag
		    length += writeBytes(
				muxedStream,
				length,
				0x81,
				1);

		    length += writeBytes(
				muxedStream,
				length,
				packetInfo.extendedElementaryPid | 0x80,
				1);
		}

		return (length - offset);
	    }

	    /**
	     * Log header.
	     */
	    @Override
	    protected void logHeader() {
		Logger.log_info("******************* Optional PES HEADER Packet number = "
			+ packetNumber + "*************************");
		Logger.log_info("Marker bits = " + Long.toHexString(getMarkerBit()));
		Logger.log_info("Scrambling control = "
			+ Long.toHexString(getScramblingControl()));
		Logger.log_info("Priority = " + getPriority());
		Logger.log_info("Data alignment indicator = "
			+ getDataAlignmentIndicator());
		Logger.log_info("Copyright = " + getCopyright());
		Logger.log_info("Original or Copy = " + getOriginal());
		Logger.log_info("PTS DTS indicator = "
			+ Integer.toHexString(getPTSorDTS()));
		Logger.log_info("Have PTS = " + haveField(PTS_BIT_MASK));
		Logger.log_info("Have DTS = " + haveField(DTS_BIT_MASK));
		Logger.log_info("ESCR flag = " + getEscr());
		Logger.log_info("ES rate flag = " + getEsRateFlag());
		Logger.log_info("DSM trick mode flag = " + getDsmTrickModeFlag());
		Logger.log_info("Additional copy info flag = "
			+ getAdditionalCopyInfoFlag());
		Logger.log_info("CRC flag = " + getCrcFlag());
		Logger.log_info("extension flag = " + getExtentionFlag());
		Logger.log_info("PES header length = "
			+ getRemainingHeaderLength());
		Logger.log_info("PTS = " + getPTS() + " DTS = " + getDTS());
		Logger.log_info("**************** End of Optional PES HEADER *********************");
	    }

	    // GETTERS and SETTERS

	    /**
	     * Gets the marker bit.
	     *
	     * @return the marker bit
	     */
	    private long getMarkerBit() {
		return ((byte) ((flagBits & MARKER_BIT_MASK) >> MARKER_BIT_SHIFT));
	    }

	    /**
	     * Sets the marker bit.
	     *
	     * @param markerBits
	     *            the new marker bit
	     */
	    private void setMarkerBit(long markerBits) {
		this.flagBits |= (((markerBits << MARKER_BIT_SHIFT) & MARKER_BIT_MASK));
	    }

	    /**
	     * Gets the scrambling control.
	     *
	     * @return the scrambling control
	     */
	    private long getScramblingControl() {
		return ((byte) ((flagBits & SCRAMBLING_CONTROL_MASK) >> SCRAMBLING_CONTROL_SHIFT));
	    }

	    /**
	     * Sets the scrambling control.
	     *
	     * @param scramblingControl
	     *            the new scrambling control
	     */
	    private void setScramblingControl(long scramblingControl) {
		this.flagBits |= (((scramblingControl << SCRAMBLING_CONTROL_SHIFT) & SCRAMBLING_CONTROL_MASK));
	    }

	    /**
	     * Gets the priority.
	     *
	     * @return the priority
	     */
	    private boolean getPriority() {
		return ((flagBits & PRIORITY_MASK) != 0);
	    }

	    /**
	     * Sets the priority.
	     *
	     * @param bool
	     *            the new priority
	     */
	    private void setPriority(boolean bool) {
		if (bool) {
		    flagBits |= PRIORITY_MASK;
		} else {
		    flagBits &= ~PRIORITY_MASK;
		}
	    }

	    /**
	     * Gets the data alignment indicator.
	     *
	     * @return the data alignment indicator
	     */
	    private boolean getDataAlignmentIndicator() {
		return ((flagBits & DATA_ALIGNMENT_INDICATOR_MASK) != 0);
	    }

	    /**
	     * Sets the data alignment indicator.
	     *
	     * @param bool
	     *            the new data alignment indicator
	     */
	    private void setDataAlignmentIndicator(boolean bool) {
		if (bool) {
		    flagBits |= DATA_ALIGNMENT_INDICATOR_MASK;
		} else {
		    flagBits &= ~DATA_ALIGNMENT_INDICATOR_MASK;
		}
	    }

	    /**
	     * Gets the copyright.
	     *
	     * @return the copyright
	     */
	    private boolean getCopyright() {
		return ((flagBits & COPYRIGHT_MASK) != 0);
	    }

	    /**
	     * Sets the copyright.
	     *
	     * @param bool
	     *            the new copyright
	     */
	    private void setCopyright(boolean bool) {
		if (bool) {
		    flagBits |= COPYRIGHT_MASK;
		} else {
		    flagBits &= ~COPYRIGHT_MASK;
		}
	    }

	    /**
	     * Gets the original.
	     *
	     * @return the original
	     */
	    private boolean getOriginal() {
		return ((flagBits & ORIGINAL_OR_COPY_MASK) != 0);
	    }

	    /**
	     * Sets the original.
	     *
	     * @param bool
	     *            the new original
	     */
	    private void setOriginal(boolean bool) {
		if (bool) {
		    flagBits |= ORIGINAL_OR_COPY_MASK;
		} else {
		    flagBits &= ~ORIGINAL_OR_COPY_MASK;
		}
	    }

	    /**
	     * Gets the PTS or DTS indicator.
	     *
	     * @return the PTS or DTS indicator
	     */
	    private byte getPTSorDTS() {
		return ((byte) ((flagBits & PTS_DTS_INDICATOR_MASK) >> PTS_DTS_INDICATOR_SHIFT));
	    }

	    /**
	     * Sets the PTS or DTS indicator.
	     *
	     * @param ptsDts
	     *            the new PTS or DTS indicator
	     */
	    private void setPTSorDTS(long ptsDts) {
		this.flagBits |= (((ptsDts << PTS_DTS_INDICATOR_SHIFT) & PTS_DTS_INDICATOR_MASK));
	    }

	    // hasPTS = PTS_BIT_MASK, hasDTS = DTS_BIT_MASK
	    /**
	     * Checks for field.
	     *
	     * @param bitMask
	     *            the bit mask
	     * @return true, if successful
	     */
	    private boolean haveField(int bitMask) {
		// Tests one bit of the 2-bit PTS/DTS indicator.
		return ((getPTSorDTS() & bitMask) != 0);
	    }

	    /**
	     * Gets the escr.
	     *
	     * @return the escr
	     */
	    private boolean getEscr() {
		return ((flagBits & ESCR_FLAG_MASK) != 0);
	    }

	    /**
	     * Sets the escr.
	     *
	     * @param bool
	     *            the new escr
	     */
	    private void setEscr(boolean bool) {
		if (bool) {
		    flagBits |= ESCR_FLAG_MASK;
		} else {
		    flagBits &= ~ESCR_FLAG_MASK;
		}
	    }

	    /**
	     * Gets the es rate flag.
	     *
	     * @return the es rate flag
	     */
	    private boolean getEsRateFlag() {
		return ((flagBits & ES_RATE_FLAG_MASK) != 0);
	    }

	    /**
	     * Sets the es rate flag.
	     *
	     * @param bool
	     *            the new es rate flag
	     */
	    private void setEsRateFlag(boolean bool) {
		if (bool) {
		    flagBits |= ES_RATE_FLAG_MASK;
		} else {
		    flagBits &= ~ES_RATE_FLAG_MASK;
		}
	    }

	    /**
	     * Gets the dsm trick mode flag.
	     *
	     * @return the dsm trick mode flag
	     */
	    private boolean getDsmTrickModeFlag() {
		return ((flagBits & DSM_TRICK_MODE_FLAG_MASK) != 0);
	    }

	    /**
	     * Sets the dsm trick mode flag.
	     *
	     * @param bool
	     *            the new dsm trick mode flag
	     */
	    private void setDsmTrickModeFlag(boolean bool) {
		if (bool) {
		    flagBits |= DSM_TRICK_MODE_FLAG_MASK;
		} else {
		    flagBits &= ~DSM_TRICK_MODE_FLAG_MASK;
		}
	    }

	    /**
	     * Gets the additional copy info flag.
	     *
	     * @return the additional copy info flag
	     */
	    private boolean getAdditionalCopyInfoFlag() {
		return ((flagBits & ADDITIONAL_COPY_INFO_FLAG_MASK) != 0);
	    }

	    /**
	     * Sets the additional copy info flag.
	     *
	     * @param bool
	     *            the new additional copy info flag
	     */
	    private void setAdditionalCopyInfoFlag(boolean bool) {
		if (bool) {
		    flagBits |= ADDITIONAL_COPY_INFO_FLAG_MASK;
		} else {
		    flagBits &= ~ADDITIONAL_COPY_INFO_FLAG_MASK;
		}
	    }

	    /**
	     * Gets the crc flag.
	     *
	     * @return the crc flag
	     */
	    private boolean getCrcFlag() {
		return ((flagBits & CRC_FLAG_MASK) != 0);
	    }

	    /**
	     * Sets the crc flag.
	     *
	     * @param bool
	     *            the new crc flag
	     */
	    private void setCrcFlag(boolean bool) {
		if (bool) {
		    flagBits |= CRC_FLAG_MASK;
		} else {
		    flagBits &= ~CRC_FLAG_MASK;
		}
	    }

	    /**
	     * Gets the extention flag.
	     *
	     * @return the extention flag
	     */
	    private boolean getExtentionFlag() {
		return ((flagBits & EXTENTION_FLAG_MASK) != 0);
	    }

	    /**
	     * Sets the extention flag.
	     *
	     * @param bool
	     *            the new extention flag
	     */
	    private void setExtentionFlag(boolean bool) {
		if (bool) {
		    flagBits |= EXTENTION_FLAG_MASK;
		} else {
		    flagBits &= ~EXTENTION_FLAG_MASK;
		}
	    }

	    /**
	     * Gets the remaining header length.
	     *
	     * @return the remaining header length
	     */
	    private short getRemainingHeaderLength() {
		return ((short) ((pesHeaderLength & PES_HEADER_LENGTH_MASK) >> PES_HEADER_LENGTH_SHIFT));
	    }

	    /**
	     * Sets the remaining header length.
	     *
	     * @param length
	     *            the new remaining header length
	     */
	    private void setRemainingHeaderLength(short length) {
		this.pesHeaderLength = (short) ((length << PES_HEADER_LENGTH_SHIFT) & PES_HEADER_LENGTH_MASK);
	    }

	    /**
	     * Gets the timestamp.
	     *
	     * @param stream
	     *            the stream
	     * @return the timestamp
	     * @throws IOException
	     *             Signals that an I/O exception has occurred.
	     */
	    private long getTimestamp(DataInputStream stream) throws IOException {
		// Rebuilds a 33-bit value from 5 bytes, dropping marker and prefix bits. Mask 0xe of byte
		// one shifted by 29 gives bits 32 to 30. The next two bytes masked with 0xfffe and shifted
		// by 14 give bits 29 to 15. The last two, shifted right by 1, give bits 14 to 0.
		long timestamp = 0;
		long temp = 0;

		temp = (readBytes(stream, 1) & TOP_MOST_BIT_MASK);
		timestamp |= (temp << 29);
		temp = (readBytes(stream, 2) & BIT_MASK);
		timestamp |= (temp << 14);
		temp = (readBytes(stream, 2) & BIT_MASK);
		timestamp |= (temp >> 1);

		return timestamp;
	    }

	    /**
	     * Sets the timestamp.
	     *
	     * @param dest
	     *            the dest
	     * @param offset
	     *            the offset
	     * @param mask
	     *            the mask
	     * @param time
	     *            the time
	     * @return the int
	     * @throws IOException
	     *             Signals that an I/O exception has occurred.
	     */
	    private int setTimestamp(byte[] dest, int offset, int mask, long time)
		    throws IOException {
		// Inverse of getTimestamp with marker bits set; e.g. time 90000 with mask 2 gives the
		// bytes 21 00 05 BF 21.
		long temp = 0;
		int curOffset = offset;
		int value = 0;

		// Bits 32 to 30 go to bits 3 to 1 of byte one, under the 4-bit prefix and above the marker
		// bit.
		temp = (((time >> 29) & TOP_MOST_BIT_MASK));
		temp |= (mask << 4);
		temp |= 0x01;
		curOffset += writeBytes(dest, curOffset, temp & 0xFF, 1); // Byte
									  // 1

		temp = (((time >> 14) & BIT_MASK));
		temp |= 0x01;
		curOffset += writeBytes(dest, curOffset, temp, 2); // Byte 2, 3

		temp = ((time << 1) & BIT_MASK);
		temp |= 0x01;
		curOffset += writeBytes(dest, curOffset, temp, 2); // Byte 4, 5
		value = curOffset - offset;

		return value;
	    }

	    /**
	     * Gets the pts.
	     *
	     * @return the pts
	     */
	    private long getPTS() {
		return pts;
	    }

	    /**
	     * Sets the pts.
	     *
	     * @param pts
	     *            the new pts
	     */
	    private void setPTS(long pts) {
		this.pts = pts;
	    }

	    /**
	     * Gets the dts.
	     *
	     * @return the dts
	     */
	    private long getDTS() {
		return dts;
	    }

	    /**
	     * Sets the dts.
	     *
	     * @param dts
	     *            the new dts
	     */
	    private void setDTS(long dts) {
		this.dts = dts;
	    }
	}
    }

    /**
     * The Class PMTProgramMap.
     */
    private class PMTProgramMap extends Parser {

	/** The Constant CURRENT_NEXT_INDICATOR_MASK. */
	private static final int CURRENT_NEXT_INDICATOR_MASK = 0x1;

	/** The Constant LAST_SECTION_NUMBER_MASK. */
	private static final int LAST_SECTION_NUMBER_MASK = 0xFF;

	/** The Constant LAST_SECTION_NUMBER_SHIFT. */
	private static final int LAST_SECTION_NUMBER_SHIFT = 0;

	/** The Constant PCR_PID_MASK. */
	private static final int PCR_PID_MASK = 0x1FFF;

	/** The Constant PCR_PID_SHIFT. */
	private static final int PCR_PID_SHIFT = 0;

	/** The Constant POINTER_FIELD_MASK. */
	private static final int POINTER_FIELD_MASK = 0xFF;

	/** The Constant POINTER_FIELD_SHIFT. */
	private static final int POINTER_FIELD_SHIFT = 0;

	/** The Constant PROGRAM_INFO_LENGTH_MASK. */
	private static final int PROGRAM_INFO_LENGTH_MASK = 0xFFF;

	/** The Constant PROGRAM_INFO_LENGTH_SHIFT. */
	private static final int PROGRAM_INFO_LENGTH_SHIFT = 0;

	/** The Constant PROGRAM_NUMBER_MASK. */
	private static final int PROGRAM_NUMBER_MASK = 0xFFFF;

	/** The Constant PROGRAM_NUMBER_SHIFT. */
	private static final int PROGRAM_NUMBER_SHIFT = 0;

	/** The Constant SECTION_LENGTH_MASK. */
	private static final int SECTION_LENGTH_MASK = 0xFFF;

	/** The Constant SECTION_LENGTH_SHIFT. */
	private static final int SECTION_LENGTH_SHIFT = 0;

	/** The Constant SECTION_NUMBER_MASK. */
	private static final int SECTION_NUMBER_MASK = 0xFF;

	/** The Constant SECTION_NUMBER_SHIFT. */
	private static final int SECTION_NUMBER_SHIFT = 0;

	/** The Constant SECTION_SYNTAX_INDICATOR_MASK. */
	private static final int SECTION_SYNTAX_INDICATOR_MASK = 0x8000;

	/** The Constant TABLE_ID_MASK. */
	private static final int TABLE_ID_MASK = 0xFF;

	/** The Constant TABLE_ID_SHIFT. */
	private static final int TABLE_ID_SHIFT = 0;

	/** The Constant VERSION_NUMBER_MASK. */
	private static final int VERSION_NUMBER_MASK = 0x3E;

	/** The Constant VERSION_NUMBER_SHIFT. */
	private static final int VERSION_NUMBER_SHIFT = 1;

	/** The pointer field. */
	private long pointerField = 0;

	/** The table ID. */
	private long tableID = 0;

	/** The section length and others. */
	private long sectionLengthAndOthers = 0;

	/** The program number. */
	private long programNumber = 0;

	/** The version info. */
	private long versionInfo = 0;

	/** The section number. */
	private long sectionNumber = 0;

	/** The last section number. */
	private long lastSectionNumber = 0;

	/** The PCR PID and others. */
	private long pcrPIDAndOthers = 0;

	/** The program info length and others. */
	private long programInfoLengthAndOthers = 0;

	/** The crc32. */
	private long crc32 = 0;

	/** The program detail info list. */
	private Vector<ProgramInfoDetail> programDetailInfoList = new Vector<ProgramInfoDetail>();

	/** The packet info. */
	private TSMuxPacketInfo packetInfo = null;

	/**
	 * Instantiates a new PMT program map.
	 *
	 * @param pid
	 *            the pid
	 */
	public PMTProgramMap(long pid) {
	    // The packetInfo PID is the PMT's own PID, used both for its packets and by addStream to
	    // find this table.
	    packetInfo = new TSMuxPacketInfo(pid, 0, false, 0);
	}

	/**
	 * Gets the pid.
	 *
	 * @return the pid
	 */
	public long getPid() {
	    return packetInfo.pid;
	}

	/**
	 * Inits the.
	 */
	@Override
	protected void init() {
	    pointerField = 0;
	    tableID = 0;
	    sectionLengthAndOthers = 0;
	    programNumber = 0;
	    versionInfo = 0;
	    sectionNumber = 0;
	    lastSectionNumber = 0;
	    pcrPIDAndOthers = 0;
	    programInfoLengthAndOthers = 0;
	    crc32 = 0;
	}

	/**
	 * Demux.
	 *
	 * @param stream
	 *            the stream
	 * @return the long
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 */
	@Override
	protected long demux(DataInputStream stream) throws IOException {
	    // Reads the pointer field, section header, PCR PID and program info length, skips the
	    // program descriptors, then reads stream entries while the section length allows, then the
	    // CRC.
	    long bytesRead = 0;
	    pointerField = readBytes(stream, 1);
	    bytesRead++;

	    tableID = readBytes(stream, 1);
	    bytesRead++;

	    sectionLengthAndOthers = readBytes(stream, 2);
	    bytesRead += 2;

	    programNumber = readBytes(stream, 2);
	    bytesRead += 2;

	    versionInfo = readBytes(stream, 1);
	    bytesRead++;

	    sectionNumber = readBytes(stream, 1);
	    bytesRead++;

	    lastSectionNumber = readBytes(stream, 1);
	    bytesRead++;

	    pcrPIDAndOthers = readBytes(stream, 2);
	    bytesRead += 2;

	    programInfoLengthAndOthers = readBytes(stream, 2);
	    bytesRead += 2;

	    stream.skipBytes((int) getProgramInfoLength());
	    bytesRead += getProgramInfoLength();

	    long streamBytesRead = 0;
	    // 9 counts the bytes after the section length up to the descriptors; e.g. with CRC_SIZE 4,
	    // no descriptors and a section length of 18, one 5-byte entry fits: 9 + 0 + 4 < 18 reads
	    // it, then 9 + 5 + 4 = 18 stops.
	    while ((9 + streamBytesRead + CRC_SIZE + getProgramInfoLength()) < getSectionLength()) {
		ProgramInfoDetail info = new ProgramInfoDetail();
		streamBytesRead += info.demux(stream);
		programDetailInfoList.add(info);
	    }
	    bytesRead += streamBytesRead;

	    crc32 = readBytes(stream, CRC_SIZE);
	    bytesRead += CRC_SIZE;
	    return bytesRead;
	}

	/**
	 * Mux.
	 *
	 * @param muxedBufferOffset
	 *            the muxed buffer offset
	 * @param specificData
	 *            the specific data
	 * @return the long
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 */
	public long mux(int muxedBufferOffset, Object specificData)
		throws IOException {
	    // Rebuilds the PMT section only when the program's pmtChanged is set and otherwise
	    // re-sends the last build; writeSection then splits it into packets.
	    int curOffset = muxedBufferOffset;
	    PATTable.ProgramInfo program = (PATTable.ProgramInfo) specificData;

	    if (program.pmtChanged) {
		// Skip the section header, it is written once the length is known
		curOffset += TSMUX_SECTION_HDR_SIZE;

		boolean isPCR = false;
		// The first stream flagged isPCR supplies the PCR PID.
		for (int i = 0; i < programDetailInfoList.size(); i++) {
		    if (programDetailInfoList.elementAt(i).packetInfo.isPCR) {
			isPCR = true;
			setPCRPID(programDetailInfoList.elementAt(i).packetInfo.pid);
			break;
		    }
		}

		// Table id 2 marks a program map section.
		setTableID(2);
		setSectionNumber(0);
		setLastSectionNumber(0);
		setProgramNumber(program.getProgramNumber());
		setVersionNumber(program.pmtVersion);
		setProgramInfoLength(0);

		if (!isPCR) {
		    // Without a PCR stream the field is written as 0xFFFF.
		    curOffset += writeBytes(packetInfo.buffer, curOffset, 0xFFFFL, 2);
		} else {
		    // Reserved bits above the 13-bit PID; e.g. PID 256 is written as 0xE100.
		    curOffset += writeBytes(packetInfo.buffer, curOffset, 0xE000L | getPCRPID(), 2);
		}

		// Program info length 0 with the four reserved bits set, so no program descriptors follow.
		curOffset += writeBytes(packetInfo.buffer, curOffset, 0xF000L, 2);

		for (int i = 0; i < programDetailInfoList.size(); i++) {
		    // Each stream entry writes its own bytes and descriptors.
		    curOffset += programDetailInfoList.elementAt(i).mux(curOffset, packetInfo);
		}

		setSectionLength(curOffset - muxedBufferOffset);

		// The program number goes in the header's extension field; the length passed includes
		// CRC_SIZE.
		int amountWritten = writeSectionHeader(packetInfo.buffer,
			muxedBufferOffset, getTableID(), CRC_SIZE + getSectionLength(),
			program.getProgramNumber(), getVersionNumber(),
			getSectionNumber(), getLastSectionNumber());

		Logger.log_assert(amountWritten == TSMUX_SECTION_HDR_SIZE, "Header size does not match with written amount. FIXMEEEEE....");

		// CRC over the header and entries, appended right after them.
		setCRC(getCRC32(packetInfo.buffer, muxedBufferOffset,
			(int) getSectionLength()));

		curOffset += writeBytes(packetInfo.buffer, curOffset, getCRC(), CRC_SIZE);

		// Cleared so later calls re-send this build until the program changes again.
		program.pmtChanged = false;
		program.pmtVersion++;
		packetInfo.streamAvail = curOffset - muxedBufferOffset;
	    }

	    return transportHeader.writeSection(packetInfo);
	}

	/**
	 * Log header.
	 */
	@Override
	protected void logHeader() {
	    Logger.log_warn("******************* Program Map table Packet number = "
		    + packetNumber + "*************************");
	    Logger.log_warn("Pointer field = " + getPointerField());
	    Logger.log_warn("Table ID = " + getTableID());
	    Logger.log_warn("Section syntax indicator = "
		    + getSectionSyntaxIndicator());
	    Logger.log_warn("Section length = " + getSectionLength());
	    Logger.log_warn("Program number = " + getProgramNumber());
	    Logger.log_warn("Version number = " + getVersionNumber());
	    Logger.log_warn("Current syntax indicator = "
		    + getCurrentNextIndicator());
	    Logger.log_warn("Section start index = " + getSectionNumber());
	    Logger.log_warn("Section end index = " + getLastSectionNumber());
	    Logger.log_warn("PCR PID = " + getPCRPID());
	    Logger.log_warn("Program info length = " + getProgramInfoLength());
	    for (int i = 0; i < programDetailInfoList.size(); i++) {
		programDetailInfoList.elementAt(i).logHeader();
	    }
	    Logger.log_warn("CRC = " + getCRC());
	    Logger.log_warn("******************* Program Map table *************************");
	}

	// GETTERS and SETTERS

	/**
	 * Gets the pointer field.
	 *
	 * @return the pointer field
	 */
	private long getPointerField() {
	    return ((pointerField & POINTER_FIELD_MASK) >> POINTER_FIELD_SHIFT);
	}

	/**
	 * Sets the pointer field.
	 *
	 * @param pointerField
	 *            the new pointer field
	 */
	private void setPointerField(long pointerField) {
	    this.pointerField = ((pointerField << POINTER_FIELD_SHIFT) & POINTER_FIELD_MASK);
	}

	/**
	 * Gets the table id.
	 *
	 * @return the table id
	 */
	private long getTableID() {
	    return ((tableID & TABLE_ID_MASK) >> TABLE_ID_SHIFT);
	}

	/**
	 * Sets the table id.
	 *
	 * @param tableID
	 *            the new table id
	 */
	private void setTableID(long tableID) {
	    this.tableID = ((tableID << TABLE_ID_SHIFT) & TABLE_ID_MASK);
	}

	/**
	 * Gets the section syntax indicator.
	 *
	 * @return the section syntax indicator
	 */
	private boolean getSectionSyntaxIndicator() {
	    return ((sectionLengthAndOthers & SECTION_SYNTAX_INDICATOR_MASK) != 0);
	}

	/**
	 * Sets the section syntax indicator.
	 *
	 * @param set
	 *            the new section syntax indicator
	 */
	private void setSectionSyntaxIndicator(boolean set) {
	    if (set) {
		sectionLengthAndOthers |= SECTION_SYNTAX_INDICATOR_MASK;
	    } else {
		sectionLengthAndOthers &= ~SECTION_SYNTAX_INDICATOR_MASK;
	    }
	}

	/**
	 * Gets the section length.
	 *
	 * @return the section length
	 */
	private long getSectionLength() {
	    return ((sectionLengthAndOthers & SECTION_LENGTH_MASK) >> SECTION_LENGTH_SHIFT);
	}

	/**
	 * Sets the section length.
	 *
	 * @param length
	 *            the new section length
	 */
	private void setSectionLength(long length) {
	    this.sectionLengthAndOthers |= ((length << SECTION_LENGTH_SHIFT) & SECTION_LENGTH_MASK);
	}

	/**
	 * Gets the program number.
	 *
	 * @return the program number
	 */
	private long getProgramNumber() {
	    return ((programNumber & PROGRAM_NUMBER_MASK) >> PROGRAM_NUMBER_SHIFT);
	}

	/**
	 * Sets the program number.
	 *
	 * @param programNumber
	 *            the new program number
	 */
	private void setProgramNumber(long programNumber) {
	    this.programNumber = ((programNumber << PROGRAM_NUMBER_SHIFT) & PROGRAM_NUMBER_MASK);
	}

	/**
	 * Gets the version number.
	 *
	 * @return the version number
	 */
	private long getVersionNumber() {
	    return ((versionInfo & VERSION_NUMBER_MASK) >> VERSION_NUMBER_SHIFT);
	}

	/**
	 * Sets the version number.
	 *
	 * @param version
	 *            the new version number
	 */
	private void setVersionNumber(long version) {
	    this.versionInfo |= ((version << VERSION_NUMBER_SHIFT) & VERSION_NUMBER_MASK);
	}

	/**
	 * Gets the current next indicator.
	 *
	 * @return the current next indicator
	 */
	private boolean getCurrentNextIndicator() {
	    return ((versionInfo & CURRENT_NEXT_INDICATOR_MASK) != 0);
	}

	/**
	 * Sets the current next indicator.
	 *
	 * @param set
	 *            the new current next indicator
	 */
	private void setCurrentNextIndicator(boolean set) {
	    if (set) {
		versionInfo |= CURRENT_NEXT_INDICATOR_MASK;
	    } else {
		versionInfo &= ~CURRENT_NEXT_INDICATOR_MASK;
	    }
	}

	/**
	 * Gets the section number.
	 *
	 * @return the section number
	 */
	private long getSectionNumber() {
	    return ((sectionNumber & SECTION_NUMBER_MASK) >> SECTION_NUMBER_SHIFT);
	}

	/**
	 * Sets the section number.
	 *
	 * @param sectionNum
	 *            the new section number
	 */
	private void setSectionNumber(long sectionNum) {
	    this.sectionNumber = ((sectionNum << SECTION_NUMBER_SHIFT) & SECTION_NUMBER_MASK);
	}

	/**
	 * Gets the last section number.
	 *
	 * @return the last section number
	 */
	private long getLastSectionNumber() {
	    return ((lastSectionNumber & LAST_SECTION_NUMBER_MASK) >> LAST_SECTION_NUMBER_SHIFT);
	}

	/**
	 * Sets the last section number.
	 *
	 * @param sectionNum
	 *            the new last section number
	 */
	private void setLastSectionNumber(long sectionNum) {
	    this.lastSectionNumber = ((sectionNum << LAST_SECTION_NUMBER_SHIFT) & LAST_SECTION_NUMBER_MASK);
	}

	/**
	 * Gets the PCR pid.
	 *
	 * @return the PCR pid
	 */
	private long getPCRPID() {
	    return ((pcrPIDAndOthers & PCR_PID_MASK) >> PCR_PID_SHIFT);
	}

	/**
	 * Sets the PCR pid.
	 *
	 * @param pid
	 *            the new PCR pid
	 */
	private void setPCRPID(long pid) {
	    this.pcrPIDAndOthers |= ((pid << PCR_PID_SHIFT) & PCR_PID_MASK);
	}

	/**
	 * Gets the program info length.
	 *
	 * @return the program info length
	 */
	private long getProgramInfoLength() {
	    return ((programInfoLengthAndOthers & PROGRAM_INFO_LENGTH_MASK) >> PROGRAM_INFO_LENGTH_SHIFT);
	}

	/**
	 * Sets the program info length.
	 *
	 * @param length
	 *            the new program info length
	 */
	private void setProgramInfoLength(long length) {
	    this.programInfoLengthAndOthers |= ((length << PROGRAM_INFO_LENGTH_SHIFT) & PROGRAM_INFO_LENGTH_MASK);
	}

	/**
	 * Gets the crc.
	 *
	 * @return the crc
	 */
	private long getCRC() {
	    return crc32;
	}

	/**
	 * Sets the crc.
	 *
	 * @param crc
	 *            the new crc
	 */
	private void setCRC(long crc) {
	    this.crc32 = crc;
	}

	/**
	 * Gets the stream.
	 *
	 * @param pid
	 *            the pid
	 * @return the stream
	 */
	private ProgramInfoDetail getStream(long pid) {
	    // Returns the stream with this elementary PID, or null; the final check clears stream when
	    // the loop ended without a match.
	    boolean retval = false;
	    ProgramInfoDetail stream = null;

	    for (int i = 0; i < programDetailInfoList.size(); i++) {
		stream = programDetailInfoList.elementAt(i);
		if (stream.getElementaryPID() == pid) {
		    retval = true;
		} else {
		    retval = false;
		}

		if (retval == true)
		    break;
	    }

	    if (retval == false)
		stream = null;

	    return stream;
	}

	/**
	 * Adds the stream.
	 *
	 * @param streamType
	 *            the stream type
	 * @param pid
	 *            the pid
	 * @param isPCR
	 *            the is pcr
	 * @return the program info detail
	 */
	private ProgramInfoDetail addStream(int streamType, int pid, boolean isPCR) {
	    // Returns null when the stream type is not one that ProgramInfoDetail.addStream handles.
	    ProgramInfoDetail stream = new ProgramInfoDetail();
	    programDetailInfoList.add(stream);
	    if (stream.addStream(streamType, pid, isPCR) == false) {
		stream = null;
	    }
	    return stream;
	}

	/**
	 * The Class ProgramInfoDetail.
	 */
	private class ProgramInfoDetail extends Parser {

	    /** The Constant ELEMENTARY_PID_MASK. */
	    private static final int ELEMENTARY_PID_MASK = 0x1FFF;

	    /** The Constant ELEMENTARY_PID_SHIFT. */
	    private static final int ELEMENTARY_PID_SHIFT = 0;

	    /** The Constant ES_INFO_LENGTH. */
	    private static final int ES_INFO_LENGTH = 2;

	    /** The Constant ES_INFO_LENGTH_MASK. */
	    private static final int ES_INFO_LENGTH_MASK = 0xFFF;

	    /** The Constant ES_INFO_LENGTH_SHIFT. */
	    private static final int ES_INFO_LENGTH_SHIFT = 0;

	    /** The Constant STREAM_TYPE_MASK. */
	    private static final int STREAM_TYPE_MASK = 0xFF;

	    /** The Constant STREAM_TYPE_SHIFT. */
	    private static final int STREAM_TYPE_SHIFT = 0;

	    /** The stream type. */
	    private long streamType = 0;

	    /** The elementary PID and reserved bits. */
	    private long elementaryPIDReserved = 0;

	    /** The ES info length and reserved bits. */
	    private long esInfoLengthReserved = 0;

	    /** The packet info. */
	    TSMuxPacketInfo packetInfo = null;

	    /**
	     * Inits the.
	     */
	    @Override
	    protected void init() {
		streamType = 0;
		elementaryPIDReserved = 0;
		esInfoLengthReserved = 0;
	    }

	    /**
	     * Checks if is pcr.
	     *
	     * @return true, if is pcr
	     */
	    public boolean isPCR() {
		return packetInfo.isPCR;
	    }

	    /**
	     * Demux.
	     *
	     * @param stream
	     *            the stream
	     * @return the long
	     * @throws IOException
	     *             Signals that an I/O exception has occurred.
	     */
	    @Override
	    protected long demux(DataInputStream stream) throws IOException {
		// Reads the stream type, the PID with reserved bits and the ES info length, then skips the
		// descriptors.
		long bytesRead = 0;

		streamType = readBytes(stream, 1);
		bytesRead++;

		elementaryPIDReserved = readBytes(stream, 2);
		bytesRead += 2;

		esInfoLengthReserved = readBytes(stream, 2);
		bytesRead += 2;

		stream.skipBytes((int) getESInfoLength());
		bytesRead += getESInfoLength();
		return bytesRead;
	    }

	    /**
	     * Mux.
	     *
	     * @param muxedBufferOffset
	     *            the muxed buffer offset
	     * @param specificData
	     *            the specific data
	     * @return the long
	     * @throws IOException
	     *             Signals that an I/O exception has occurred.
	     */
	    public long mux(int muxedBufferOffset, Object specificData)
		    throws IOException {
		// Writes the entry as stream type, PID, ES info length and descriptors; returns 5 plus the
		// descriptor bytes.
		int curOffset = muxedBufferOffset;
		TSMuxPacketInfo packetInfo = (TSMuxPacketInfo) specificData;

		curOffset += writeBytes(packetInfo.buffer, curOffset, getStreamType(), 1);
		// Uses the transport PID from this stream's own packetInfo; e.g. 257 is written as 0xE101.
		curOffset += writeBytes(packetInfo.buffer, curOffset, 0xE000L | this.packetInfo.pid, 2);

		// The descriptors are written after the 2 byte ES info length
		setESInfoLength(setStreamEsDescrs(packetInfo.buffer, curOffset + 2,
			(int) getStreamType()));

		// The descriptors were written first, at curOffset + 2, because this length field needs
		// their size; 0xF000 sets the reserved bits.
		curOffset += writeBytes(packetInfo.buffer, curOffset, 0xF000L | getESInfoLength(), 2);
		// Steps over the descriptors already in the buffer.
		curOffset += getESInfoLength();

		return curOffset - muxedBufferOffset;
	    }

	    /**
	     * Log header.
	     */
	    @Override
	    protected void logHeader() {
		Logger.log_info("******************* Program detail Info Packet number = "
			+ packetNumber + "*************************");
		Logger.log_info("Stream type = " + getStreamType());
		Logger.log_info("Elmentary PID = " + getElementaryPID());
		Logger.log_info("ES length = " + getESInfoLength());
		Logger.log_info("******************* Program detail Info *************************");
	    }

	    // GETTERS and SETTERS

	    /**
	     * Gets the stream type.
	     *
	     * @return the stream type
	     */
	    private long getStreamType() {
		return ((streamType >> STREAM_TYPE_SHIFT) & STREAM_TYPE_MASK);
	    }

	    /**
	     * Sets the stream type.
	     *
	     * @param streamType
	     *            the new stream type
	     */
	    private void setStreamType(long streamType) {
		this.streamType = ((streamType << STREAM_TYPE_SHIFT) & STREAM_TYPE_MASK);
	    }

	    /**
	     * Gets the elementary pid.
	     *
	     * @return the elementary pid
	     */
	    private long getElementaryPID() {
		return ((elementaryPIDReserved & ELEMENTARY_PID_MASK) >> ELEMENTARY_PID_SHIFT);
	    }

	    /**
	     * Sets the elementary pid.
	     *
	     * @param pid
	     *            the new elementary pid
	     */
	    private void setElementaryPID(long pid) {
		this.elementaryPIDReserved |= ((pid << ELEMENTARY_PID_SHIFT) & ELEMENTARY_PID_MASK);
	    }

	    /**
	     * Gets the ES info length.
	     *
	     * @return the ES info length
	     */
	    private long getESInfoLength() {
		return ((esInfoLengthReserved & ES_INFO_LENGTH_MASK) >> ES_INFO_LENGTH_SHIFT);
	    }

	    /**
	     * Sets the ES info length.
	     *
	     * @param length
	     *            the new ES info length
	     */
	    private void setESInfoLength(long length) {
		this.esInfoLengthReserved |= ((length << ES_INFO_LENGTH_SHIFT) & ES_INFO_LENGTH_MASK);
	    }

	    /**
	     * Adds the stream.
	     *
	     * @param streamTypeParam
	     *            the stream type
	     * @param pid
	     *            the pid
	     * @param isPCR
	     *            the is pcr
	     * @return true, if successful
	     */
	    public boolean addStream(int streamTypeParam, int pid, boolean isPCR) {
		// packetInfo carries the transport PID given here (256 or 257 from startMuxer) and the
		// full-header flag; the elementary PID set below is a per-kind constant that getStream
		// lookups use.
		boolean retval = true;
		this.packetInfo = new TSMuxPacketInfo(pid, 0, isPCR, TSMUX_PACKET_FLAG_PES_FULL_HEADER);
		setStreamType(streamTypeParam);

		// Video types share the video elementary PID constant, and audio types share the audio
		// one.
		switch ((int) streamType) {
		case TSMUX_ST_VIDEO_MPEG1:
		case TSMUX_ST_VIDEO_MPEG2:
		case TSMUX_ST_VIDEO_MPEG4:
		case TSMUX_ST_VIDEO_H264:
		    setElementaryPID(TSMUX_VIDEO_ES_PID);
		    break;
		case TSMUX_ST_AUDIO_MPEG1:
		case TSMUX_ST_AUDIO_MPEG2:
		case TSMUX_ST_AUDIO_AAC:
		    setElementaryPID(TSMUX_AUDIO_ES_PID);
		    break;
		// This type uses an extended stream id, which OptionalPESHeader.mux writes.
		case TSMUX_ST_VIDEO_DIRAC:
		    setElementaryPID(VIDEO_STREAM_ID_EXTENDED);
		    this.packetInfo.extendedElementaryPid = VIDEO_STREAM_ID_EXTENDED_ID;
		    this.packetInfo.flags |= TSMUX_PACKET_FLAG_PES_EXT_STREAMID;
		    break;
		default:
		    // Any other type is refused, and the caller gets null.
		    retval = false;
		    Logger.log_error("Stream type 0x%0x not yet implemented Stream Type = "
			    + streamType);
		    break;
		}
		return retval;
	    }
	}
    }

    /**
     * The Class TSMuxPacketInfo.
     */
    private class TSMuxPacketInfo {
        /**
         * PID written into each transport header for this stream or table.
         */
        private long pid;
        /**
         * TSMUX_PACKET_FLAG bits; resetFlag keeps only the full-header and extended-stream-id bits
         * after each packet.
         */
        private int flags;
        /**
         * PCR in units of 1/300 of a PTS tick, split into base and extension when written.
         */
        private long pcr;
        private long opcr;
        private int spliceCountdown;
        /**
         * Continuity counter, kept between 0 and 15.
         */
        private int packetCount;
        private boolean transportPriority;
        private int privateDataLen;
        private byte[] privateData;
        /**
         * Size the adaptation field must reach in the next packet; AdaptionFieldHeader.mux clears
         * it.
         */
        private long minLength;
        /**
         * Frames of the current PES, the caller's own vector; null outside a PES.
         */
        private Vector<InputFrame> packetqueue;
        /**
         * Index of the frame being copied.
         */
        private int currentIndex;
        /**
         * Holds a built PAT or PMT section until writeSection has sent it.
         */
        private byte[] buffer = new byte[4 * 1024];
        /**
         * 0 before the first packet of a PES or section, 1 after it.
         */
        private int state;
        private int extendedElementaryPid;
        private long lastPts;
        private long lastDts;
        private long lastPcr = -1;
        private boolean isPCR;
	/**
	 * Bytes of the current PES or section still to send.
	 */
	private long streamAvail;

	public TSMuxPacketInfo(long pid, int extendedElementaryPid, boolean isPCR, int initialFlag) {
            this.privateData = new byte[256];
            this.pid = pid;
	    this.flags = initialFlag;
	    this.packetCount = 0;
	    this.spliceCountdown = 0;
	    this.pcr = 0;
	    this.opcr = 0;
	    this.transportPriority = false;
	    this.privateDataLen = 0;
	    this.minLength = 0;
	    this.packetqueue = null;
	    this.currentIndex = 0;
	    this.streamAvail = 0;
	    this.state = 0;
	    this.extendedElementaryPid = extendedElementaryPid;
	    this.lastDts = -1;
	    this.lastPts = -1;
	    this.isPCR = isPCR;
	}

	private void resetFlag() {
	    flags &= (TSMUX_PACKET_FLAG_PES_FULL_HEADER | TSMUX_PACKET_FLAG_PES_EXT_STREAMID);
	}

	/**
	 * Returns to state 0 without a queue; resetCounter also restarts the continuity counter.
	 */
	private void init(boolean resetCounter) {
	    resetFlag();
	    privateDataLen = 0;
	    minLength = 0;
	    packetqueue = null;
	    currentIndex = 0;
	    streamAvail = 0;
	    state = 0;
	    if (resetCounter == true)
		packetCount = 0;
	}

	private void nextCounter() {
	    // e.g. 15 wraps to 0.
	    packetCount = (packetCount + 1) % 16;
	}

	private int getCounter() {
	    return packetCount;
	}
    }

    /**
     * Parses and builds the 4-byte packet header and ties the other parsers together. On demux it
     * routes each payload to the PAT, a PMT or a per-PID PES header; on mux it writes the header
     * of each packet and sends the PAT and PMT sections. It owns the PAT table, the list of PES
     * headers and the PAT timing state.
     */
    private class TransportHeader extends Parser {

	/** The Constant SYNC_BYTE_VALUE. */
	private static final int SYNC_BYTE_VALUE = 0x47;

	/** The Constant TRANSPORT_ERROR_INDICATOR_MASK. */
	private static final int TRANSPORT_ERROR_INDICATOR_MASK = 0x8000;

	/** The Constant PAYLOAD_UNIT_START_INDICATOR_MASK. */
	private static final int PAYLOAD_UNIT_START_INDICATOR_MASK = 0x4000;

	/** The Constant TRANSPORT_PRIORITY_MASK. */
	private static final int TRANSPORT_PRIORITY_MASK = 0x2000;

	/** The Constant PID_SHIFT. */
	private static final int PID_SHIFT = 0;

	/** The Constant PID_MASK. */
	private static final int PID_MASK = 0x1fff;

	/** The Constant SCRAMBLING_CONTROL_SHIFT. */
	private static final int SCRAMBLING_CONTROL_SHIFT = 6;

	/** The Constant SCRAMBLING_CONTROL_MASK. */
	private static final int SCRAMBLING_CONTROL_MASK = (0x3 << SCRAMBLING_CONTROL_SHIFT);

	/** The Constant ADAPTION_FIELD_EXIST_SHIFT. */
	private static final int ADAPTION_FIELD_EXIST_SHIFT = 4;

	/** The Constant ADAPTION_FIELD_EXIST_MASK. */
	private static final int ADAPTION_FIELD_EXIST_MASK = (0x3 << ADAPTION_FIELD_EXIST_SHIFT);

	/** The Constant CONTINUITY_COUNTER_SHIFT. */
	private static final int CONTINUITY_COUNTER_SHIFT = 0;

	/** The Constant CONTINUITY_COUNTER_MASK. */
	private static final int CONTINUITY_COUNTER_MASK = 0xF;

	/** The Constant PAT_PID. */
	private static final int PAT_PID = 0x0;

	/** The Constant PAYLOAD_PRESENT_BIT. */
	private static final int PAYLOAD_PRESENT_BIT = 0x1;

	/** The Constant ADAPTION_PRESENT_BIT. */
	private static final int ADAPTION_PRESENT_BIT = 0x2;

	/** The Constant INVALID_COUNTER_NUMBR. */
	private static final int INVALID_COUNTER_NUMBR = -1;

	/** The Constant ROLLBACK_COUNTER. */
	private static final int ROLLBACK_COUNTER = 0x10;

	/** The sync byte. */
	private byte syncByte = 0;

	/** The pid flags. */
	private short pidFlags = 0;

	/** The control and counter. */
	private byte controlAndCounter = 0;

	/** The adaption field header. */
	private AdaptionFieldHeader adaptionFieldHeader = new AdaptionFieldHeader();

	/** The pes headers. */
	private Vector<PESInfo> pesHeaders = new Vector<PESInfo>();

	/** The pat table. */
	private PATTable patTable = new PATTable();

	/** The transport id. */
	private int transportID = 1;

	/** The next program num. */
	private int nextProgramNum = 1;

	/** The next pmt pid. */
	private int nextPmtPid = 4095;

	/** The next stream pid. */
	private int nextStreamPid = 256;

	/** The pat version. */
	private int patVersion = 0;

	/** The pat changed. */
	private boolean patChanged = true;

	/** The pat frequency. */
	private long patFrequency = TSMUX_DEFAULT_PAT_FREQ;

	/** The last pat ts. */
	private long lastPatTs = -1;

	/**
	 * The Class PESInfo.
	 */
	private class PESInfo {

	    /** The pid. */
	    public short pid;

	    /** The continuity counter. */
	    public int continuityCounter = INVALID_COUNTER_NUMBR;

	    /** The header. */
	    public PESPacketHeader header;
	}

	/**
	 * Update tspacket length.
	 *
	 * @param stream
	 *            the stream
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 */
	private void updateTSPacketLength(DataInputStream stream)
		throws IOException {
	    // Runs only when the length is 0. The stream must sit on a sync byte, and the bytes up to
	    // and including the next sync byte are counted; e.g. a next sync byte 188 bytes on gives
	    // 188. mark and reset leave the position unchanged.
	    if (tsPacketLength == 0) {
		long value = 0;
		stream.mark(stream.available());
		stream.skipBytes(1);

		do {
		    tsPacketLength++;
		    value = readBytes(stream, 1);
		} while (value != TransportHeader.SYNC_BYTE_VALUE);

		stream.reset();

		Logger.log_info("TS packet length calculated = " + tsPacketLength);
	    }
	}

	/**
	 * Write pat.
	 *
	 * @return the long
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 */
	public long writePat() throws IOException {
	    // PATTable.mux ignores specificData and uses its own packetInfo.
	    return patTable.mux(0, null);
	}

	/**
	 * Write pmt.
	 *
	 * @param curPts
	 *            the cur pts
	 * @return true, if successful
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 */
	public boolean writePmt(long curPts) throws IOException {
	    return patTable.writePmt(curPts);
	}

	/**
	 * Inits the.
	 */
	@Override
	protected void init() {
	    // mux calls this first because setPid, setField and setContinuityCounter only OR bits in;
	    // without it the previous packet's bits would stay.
	    syncByte = 0;
	    pidFlags = 0;
	    controlAndCounter = 0;

	    adaptionFieldHeader.init();
	}

	/**
	 * Gets the pES packet header.
	 *
	 * @param pid
	 *            the pid
	 * @return the pES packet header
	 */
	public PESPacketHeader getPESPacketHeader(short pid) {
	    // Returns the PES header for a PID the PAT knows, creating it on first use, or null for an
	    // unknown PID.
	    PESPacketHeader retval = null;

	    if (patTable.getStream(pid) != null) {
		int i = 0;
		boolean found = false;
		for (i = 0; i < pesHeaders.size(); i++) {
		    if (pesHeaders.elementAt(i).pid == pid) {
			found = true;
			retval = pesHeaders.elementAt(i).header;
			break;
		    }
		}

		if (found == false) {
		    retval = new PESPacketHeader();
		    PESInfo pesInfo = new PESInfo();
		    pesInfo.pid = pid;
		    pesInfo.header = retval;
		    pesHeaders.add(pesInfo);
		}
	    }

	    return retval;
	}

	/**
	 * Gets the PES info.
	 *
	 * @param pid
	 *            the pid
	 * @return the PES info
	 */
	public PESInfo getPESInfo(short pid) {
	    // Looks the entry up without creating one.
	    PESInfo retval = null;

	    if (patTable.getStream(pid) != null) {
		for (int i = 0; i < pesHeaders.size(); i++) {
		    if (pesHeaders.elementAt(i).pid == pid) {
			retval = pesHeaders.elementAt(i);
			break;
		    }
		}
	    }
	    return retval;
	}

	/**
	 * Demux.
	 *
	 * @param stream
	 *            the stream
	 * @return the long
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 */
	@Override
	protected long demux(DataInputStream stream) throws IOException {

	    // Consumes whole packets while a full packet is available, leaving a shorter tail for the
	    // next call. Each packet header may be followed by an adaptation field, then, at a payload
	    // unit start, by a PAT, PMT or PES header, and then by payload for the PES reader. A byte
	    // that is not the sync byte is consumed alone, so the reader resyncs one byte at a time.
	    long retval = 0;
	    long bytesRead = 0;
	    long tempTest = 0;
	    // Limits the error log to the first bad byte of each run of 200.
	    int errorCount = 0; // for debugging purpose only

	    while (tsPacketLength > 0) {
		if (stream.available() < tsPacketLength)
		    break;

		// Bytes available at the packet start, used to check that each parser consumed exactly
		// what it reported.
		tempTest = stream.available();

		syncByte = (byte) readBytes(stream, 1);

		if (syncByte == SYNC_BYTE_VALUE) {
		    errorCount = 0;
		    packetNumber++;
		    // Read 3 bytes of PID flags, scrambled control and counter
		    bytesRead = 1;
		    pidFlags = (short) readBytes(stream, 2);

		    bytesRead += 2;
		    controlAndCounter = (byte) readBytes(stream, 1);
		    bytesRead += 1;

		    if (bytesRead != (tempTest - stream.available())) {
			Logger.log_error("TS FIXME:: Mismatch in pointer and variables.");
			logHeader();
		    } else {
			if (debugMode() == true)
			    logHeader();
		    }

		    // The adaptation field is parsed only to skip past it.
		    if (haveField(ADAPTION_PRESENT_BIT)) {
			bytesRead += adaptionFieldHeader.demux(stream);

			if (bytesRead != (tempTest - stream.available())) {
			    Logger.log_error("AH FIXME:: Mismatch in pointer and variables.");
			    logHeader();
			    adaptionFieldHeader.logHeader();
			} else {
			    if (debugMode() == true)
				adaptionFieldHeader.logHeader();
			}
		    }

		    boolean restart = false;

		    if (haveField(PAYLOAD_PRESENT_BIT)) {
			long sizeToRead = 0;

			// Section and PES headers only appear when the payload unit start bit is set.
			if (isPayloadUnitStarted() == true) {
			    if (getPid() == PAT_PID) {
				bytesRead += patTable.demux(stream);

				if (bytesRead != (tempTest - stream.available())) {
				    Logger.log_error("PAT FIXME:: Mismatch in pointer and variables.");
				    logHeader();
				    patTable.logHeader();
				}
			    } else {
				// A PID that the PAT registered as a PMT PID carries a PMT section.
				PATTable.ProgramInfo program = patTable.getProgram(getPid());

				if (program != null) {
				    bytesRead += program.parsePMT(stream);
					if (bytesRead != (tempTest - stream.available())) {
					    Logger.log_error("PMT FIXME:: Mismatch in pointer and variables.");
					    logHeader();
					    patTable.logHeader();
					} else {
					    if (debugMode() == true)
						patTable.logHeader();
					}
				} else if (patTable.getStream(getPid()) != null) {
				    PESPacketHeader pesPacketHeader = getPESPacketHeader(getPid());
				    bytesRead += pesPacketHeader.demux(stream);

				    if (bytesRead != (tempTest - stream
						    .available())) {
					Logger.log_error("PES FIXME:: Mismatch in pointer and variables.");
					logHeader();
				    } else {
					if (debugMode() == true)
					    pesPacketHeader.logHeader();
				    }
				}
			    }
			}

			// Payload left in the packet after the headers.
			sizeToRead = tsPacketLength - bytesRead;
			if (sizeToRead > 0) {
			    PESPacketHeader pesPacketHeader = getPESPacketHeader(getPid());
			    // Payload is read only by a PES header that has seen a start code and has an audio
			    // or video stream id.
			    if (pesPacketHeader != null
				    && pesPacketHeader.isValidStream() == true) {
				handleDiscontinuity();

				try {
				    if (sizeToRead <= 0) {
					Logger.log_error("PES Invalid size "
						+ tsPacketLength + "/"
						+ bytesRead + "/" + getPid()
						+ "/" + packetNumber);
				    } else {
					// The reader's loop normally ends with an IOException from updateAmountRead
					// once the payload is used up.
					restart = pesPacketHeader
						.readStream(
							stream,
							(tsPacketLength - bytesRead),
							isPayloadUnitStarted());
				    }
				} catch (IOException err) {
				    // Reading stops with an IOException once the packet payload is used up
				}
				// Whether the reader ended normally or by exception, the packet counts as fully
				// consumed.
				bytesRead = tsPacketLength;
			    }
			} else {
			    handleDiscontinuity();
			}
		    }

		    // Skips any payload that the parsers did not take.
		    stream.skipBytes((int) (tsPacketLength - bytesRead));
		    if (keyFrame) {
			// Copy the whole packet into the muxed stream buffer
			stream.reset();
			// Rewinds to the mark at the packet's start and copies the whole packet into
			// muxedStream.
			stream.read(muxedStream, 0, tsPacketLength);

			PESPacketHeader pesPacketHeader = getPESPacketHeader(getPid());

			if ((pesPacketHeader != null)
				&& (pesPacketHeader.getPacketType() == 2))
			    discontinuity = false;
		    }

		    // Marks the start of the next packet, which the keyFrame copy above rewinds to.
		    stream.mark(stream.available());
		    if (restart == true) {
			// A restart reinitialises this PID's PES header before the next packet.
			getPESPacketHeader(getPid()).init();
		    }

		    // Clears the header fields so the next packet's values are not mixed with these.
		    init();
		    retval += tsPacketLength;
		} else {
		    if (errorCount == 0) {
			Logger.log_error("FIXME:: Parsing problem. This condition must not hit.");
		    }
		    errorCount = (errorCount + 1) % 200;
		    // Counts the bad byte as consumed.
		    retval++;
		}
	    }

	    Logger.log_assert(tsPacketLength > 0, "Invalid TS packet length calculated... FIXME>>>");

	    return retval;
	}

	// Splits a table section over as many TS packets as needed
	protected long writeSection(TSMuxPacketInfo packetInfo) throws IOException {
		// Splits a built section into packets; state 0 gives the first packet the payload unit
		// start bit. In the first packet the pointer field byte is not section data, so one is
		// taken off; e.g. a 16-byte PAT yields 17 bytes of payload room, and minus 1 leaves 0 to
		// send.
		long payloadRemaning = packetInfo.streamAvail;
		long payloadWritten;

		packetInfo.state = 0;

		while (payloadRemaning > 0) {
			if (packetInfo.state == 0) {
				payloadWritten = mux(0, packetInfo);
				if (payloadWritten > 0) {
					payloadWritten -= 1;
				}
				packetInfo.state = 1;
			} else {
				payloadWritten = mux(0, packetInfo);
			}
			payloadRemaning -= payloadWritten;
		}

		// Always returns 0.
		return 0;
	}

	/**
	 * Mux.
	 *
	 * @param muxedBufferOffset
	 *            the muxed buffer offset
	 * @param specificData
	 *            the specific data
	 * @return the long
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 */
	public long mux(int muxedBufferOffset, Object specificData)
		throws IOException {
	    // Builds one packet header in muxedStream[0..3], plus either an adaptation field from
	    // index 4 for elementary streams or the whole section payload for tables, and returns the
	    // payload room left in the packet.
	    long fillSize = 0;
	    this.init();
	    TSMuxPacketInfo packetInfo = (TSMuxPacketInfo) specificData;

	    // Payload unit start is set for the first packet of a PES or section.
	    setPayloadUnitStarted(packetInfo.state == 0);
	    setPid(packetInfo.pid);
	    setTransportOnPriority(packetInfo.transportPriority);
	    // Uses the current counter, which is advanced at the end for the next packet.
	    setContinuityCounter(packetInfo.getCounter());
	    setSyncByte();

	    // Write the sync byte
	    muxedStream[0] = syncByte;

	    // Write the PID flags
	    writeBytes(muxedStream, 1, pidFlags, 2);

	    // PIDs 256 and 257 are the video and audio streams registered by startMuxer; other PIDs
	    // carry PAT and PMT sections.
	    switch (getPid()) {
	    case 256:
	    case 257:
		// Final short PES packet: the adaptation field is sized so the payload exactly fills it;
		// e.g. 100 bytes left gives minLength 84 and a payload of 100.
		if (packetInfo.streamAvail < TSMUX_PAYLOAD_LENGTH) {
		    packetInfo.minLength = (TSMUX_PAYLOAD_LENGTH - packetInfo.streamAvail);
		    fillSize = adaptionFieldHeader.mux(TSMUX_HEADER_LENGTH, packetInfo);
		    setField(ADAPTION_PRESENT_BIT | PAYLOAD_PRESENT_BIT);
		} else if (packetInfo.state == 0) {
		    // On the first packet an adaptation field is written when any flag in the low 8 bits
		    // is set.
		    if ((packetInfo.flags & 0xff) != 0) {
			fillSize = adaptionFieldHeader.mux(TSMUX_HEADER_LENGTH, packetInfo);
			setField(ADAPTION_PRESENT_BIT | PAYLOAD_PRESENT_BIT);
		    } else {
			setField(PAYLOAD_PRESENT_BIT);
		    }
		} else {
		    // Middle packets carry payload only.
		    setField(PAYLOAD_PRESENT_BIT);
		}
		break;
	    default:
		// Section packets copy their payload here; any section shorter than 184 bytes needs
		// stuffing.
		boolean doAdaptFieldmux = false;

		if ((packetInfo.flags & TSMUX_PACKET_FLAG_ADAPTATION) != 0) {
		    doAdaptFieldmux = true;
		}

		// Adjust the last packet with stuffing if it is not filled by
		// payload
		if (packetInfo.streamAvail < TSMUX_PAYLOAD_LENGTH) {
		    packetInfo.minLength = (TSMUX_PAYLOAD_LENGTH - packetInfo.streamAvail);
		    doAdaptFieldmux = true;
		}

		if (doAdaptFieldmux) {
		    // Only the payload bit is set: sections are padded with 0xFF after the data, not by an
		    // adaptation field.
		    setField(PAYLOAD_PRESENT_BIT);
		    // Byte 4 is the pointer field; 0 means the section starts right after it.
		    muxedStream[4] = 0;
		    // 183 bytes remain after the pointer field.
		    int size = TSMUX_PAYLOAD_LENGTH - 1;

		    for (int i = 0; i < size; i++) {
			if (i < packetInfo.streamAvail) {
			    // Copy the packet contents
			    muxedStream[i + TSMUX_HEADER_LENGTH + 1] = packetInfo.buffer[i];
			} else {
			    // Bytes past the section are filled with 0xFF.
			    muxedStream[i + TSMUX_HEADER_LENGTH + 1] = (byte) 0xFF;
			}
		    }

		    // Room not taken by the section; e.g. a 16-byte section gives 184 - 16 - 1 = 167.
		    fillSize = TSMUX_PAYLOAD_LENGTH - packetInfo.streamAvail - 1;
		} else {
		    fillSize = 0;
		}
	    }

	    // e.g. an 84-byte adaptation field leaves 100 payload bytes.
	    long payloadLength = TSMUX_PAYLOAD_LENGTH - fillSize;

	    if (payloadLength > 0) {
		setField(PAYLOAD_PRESENT_BIT);
	    }

	    // The control and counter byte is written last because setField may be called in any
	    // branch above.
	    writeBytes(muxedStream, TSMUX_HEADER_LENGTH - 1, controlAndCounter,
		    1);

	    // Advances the counter for the next packet on this PID.
	    packetInfo.nextCounter();
	    if (dumpMode() == true) {
		logHeader();
	    }
	    return payloadLength;
	}

	/**
	 * Wipes all transport state, then registers program 1 with PMT PID 4095, video on PID 256
	 * carrying the PCR, and audio on PID 257. Returns true only if the program and both streams
	 * were added.
	 */
	public boolean startMuxer() {
	    PMTProgramMap.ProgramInfoDetail video_pid, audio_pid;
	    video_pid = audio_pid = null;
	    boolean success = true;
	    reInit();
	    // reInit has just reset the counters, so this is always program 1 with PMT PID 4095.
	    PATTable.ProgramInfo programInfo = patTable.addProgram(nextProgramNum++, nextPmtPid++);
	    if (programInfo != null) {
		// Force PAT write
		patChanged = true;

		// Stream type 27 is H.264 video
		video_pid = programInfo.addStream(programInfo.getProgramID(),
			TSMUX_ST_VIDEO_H264, nextStreamPid++, true);
		// When the video stream fails, the audio stream is not tried.
		if (video_pid == null) {
		    success = false;
		    Logger.log_error("Failed to add H264 video stream into TS program");
		} else {
		    Logger.log_assert(video_pid != null, "Failed to add video stream into program");
		    // Stream type 15 is AAC audio
		    audio_pid = programInfo.addStream(programInfo.getProgramID(),
			    TSMUX_ST_AUDIO_AAC, nextStreamPid++, false);
		    Logger.log_assert(audio_pid != null, "Failed to add AAC audio stream into TS program");
		    // Force PMT write
		    programInfo.pmtChanged = true;
		}
	    } else {
		success = false;
		Logger.log_error("Failed to add new program into muxer");
	    }
	    return ((programInfo != null) && (audio_pid != null) && (video_pid != null) && success);
	}

	/**
	 * Log header.
	 */
	@Override
	protected void logHeader() {
	    Logger.log_info("******************* Transport HEADER Packet number = "
		    + packetNumber + "*************************");
	    Logger.log_info("Sync byte = " + Integer.toHexString(syncByte));
	    Logger.log_info("Transport Error Indicator = " + isTransportError());
	    Logger.log_info("Payload Unit Start Indicator = "
		    + isPayloadUnitStarted());
	    Logger.log_info("Transport Priority = " + isTransportOnPriority());
	    Logger.log_info("PID = " + getPid());
	    Logger.log_info("Scrambling control = "
		    + Integer.toHexString(getScrambledControl()));
	    Logger.log_info("Adaptation field exist = "
		    + Integer.toHexString(getAdaptionFieldExist()));
	    Logger.log_info("Have Adaption ?? " +
	            haveField(ADAPTION_PRESENT_BIT));
	    Logger.log_info("Have Payload ?? " + haveField(PAYLOAD_PRESENT_BIT));
	    Logger.log_info("Continuity counter = " + getContinuityCounter());
	    Logger.log_info("*************** End of Transport HEADER **********************");
	}

	/**
	 * Full reset: the counters go back, so the next startMuxer reuses program 1, PMT PID 4095 and
	 * stream PIDs 256 and 257, and the PAT loses all programs and is marked changed. Existing PES
	 * headers stay in the list with PID -1, so lookups no longer match them and new ones are
	 * created.
	 */
	protected void reInit() {
	    init();

	    transportID = 1;
	    nextProgramNum = 1;
	    nextPmtPid = 4095;
	    nextStreamPid = 256;
	    patVersion = 0;
	    patChanged = true;
	    patFrequency = TSMUX_DEFAULT_PAT_FREQ;
	    lastPatTs = -1;

	    for (int i =0; i < pesHeaders.size(); i++) {
	         pesHeaders.elementAt(i).continuityCounter = -1;
	         pesHeaders.elementAt(i).pid = -1;
	         pesHeaders.elementAt(i).header.init();
	    }
	    patTable.init();
	}

	/**
	 * Lighter reset: the PAT programs and PMT streams stay, while header state, PES headers and
	 * the audio and video packet info, continuity counters included, are reset. Both streams must
	 * have been registered by startMuxer.
	 */
	protected void muxerInit() {
	   init();
	   adaptionFieldHeader.init();

	   for (int i =0; i < pesHeaders.size(); i++) {
                pesHeaders.elementAt(i).pid = -1;
                pesHeaders.elementAt(i).header.init();
           }

           // transportHeader here is this same object, reached through the outer class.
           PMTProgramMap.ProgramInfoDetail stream = transportHeader.patTable.getStream(
                    TSMUX_AUDIO_ES_PID);
           stream.packetInfo.init(true);

           stream = transportHeader.patTable.getStream(
                    TSMUX_VIDEO_ES_PID);
           stream.packetInfo.init(true);
	}

	/**
	 * Checks if is transport error.
	 *
	 * @return true, if is transport error
	 */
	// GETTERS and SETTERS
	private boolean isTransportError() {
	    return ((pidFlags & TRANSPORT_ERROR_INDICATOR_MASK) != 0);
	}

	/**
	 * Sets the transport error.
	 *
	 * @param set
	 *            the new transport error
	 */
	private void setTransportError(boolean set) {
	    if (set) {
		pidFlags |= TRANSPORT_ERROR_INDICATOR_MASK;
	    } else {
		pidFlags &= ~TRANSPORT_ERROR_INDICATOR_MASK;
	    }
	}

	/**
	 * Checks if is payload unit started.
	 *
	 * @return true, if is payload unit started
	 */
	private boolean isPayloadUnitStarted() {
	    return ((pidFlags & PAYLOAD_UNIT_START_INDICATOR_MASK) != 0);
	}

	/**
	 * Sets the payload unit started.
	 *
	 * @param set
	 *            the new payload unit started
	 */
	private void setPayloadUnitStarted(boolean set) {
	    if (set) {
		pidFlags |= PAYLOAD_UNIT_START_INDICATOR_MASK;
	    } else {
		pidFlags &= ~PAYLOAD_UNIT_START_INDICATOR_MASK;
	    }
	}

	/**
	 * Checks if is transport on priority.
	 *
	 * @return true, if is transport on priority
	 */
	private boolean isTransportOnPriority() {
	    return ((pidFlags & TRANSPORT_PRIORITY_MASK) != 0);
	}

	/**
	 * Sets the transport on priority.
	 *
	 * @param set
	 *            the new transport on priority
	 */
	private void setTransportOnPriority(boolean set) {
	    if (set) {
		pidFlags |= TRANSPORT_PRIORITY_MASK;
	    } else {
		pidFlags &= ~TRANSPORT_PRIORITY_MASK;
	    }
	}

	/**
	 * Gets the pid.
	 *
	 * @return the pid
	 */
	private short getPid() {
	    // Low 13 bits of the PID flags; the three bits above them are the error, start and
	    // priority indicators.
	    return ((short) ((pidFlags & PID_MASK) >> PID_SHIFT));
	}

	/**
	 * Sets the pid.
	 *
	 * @param pid
	 *            the new pid
	 */
	private void setPid(long pid) {
	    this.pidFlags |= ((pid << PID_SHIFT) & PID_MASK);
	}

	/**
	 * Checks for field.
	 *
	 * @param fieldBitMask
	 *            the field bit mask
	 * @return true, if successful
	 */
	private boolean haveField(int fieldBitMask) {
	    return ((getAdaptionFieldExist() & fieldBitMask) != 0);
	}

	/**
	 * Sets the field.
	 *
	 * @param mask
	 *            the new field
	 */
	private void setField(int mask) {
	    // e.g. ADAPTION_PRESENT_BIT | PAYLOAD_PRESENT_BIT is 3, which gives 0x30 in the control
	    // byte.
	    controlAndCounter |= (((mask) << ADAPTION_FIELD_EXIST_SHIFT) & ADAPTION_FIELD_EXIST_MASK);
	}

	/**
	 * Gets the scrambled control.
	 *
	 * @return the scrambled control
	 */
	private byte getScrambledControl() {
	    return ((byte) ((controlAndCounter & SCRAMBLING_CONTROL_MASK) >> SCRAMBLING_CONTROL_SHIFT));
	}

	/**
	 * Sets the scrambled control.
	 *
	 * @param control
	 *            the new scrambled control
	 */
	private void setScrambledControl(byte control) {
	    this.controlAndCounter |= (((control) << SCRAMBLING_CONTROL_SHIFT) & SCRAMBLING_CONTROL_MASK);
	}

	/**
	 * Gets the adaption field exist.
	 *
	 * @return the adaption field exist
	 */
	private byte getAdaptionFieldExist() {
	    return ((byte) ((controlAndCounter & ADAPTION_FIELD_EXIST_MASK) >> ADAPTION_FIELD_EXIST_SHIFT));
	}

	/**
	 * Gets the continuity counter.
	 *
	 * @return the continuity counter
	 */
	private int getContinuityCounter() {
	    // Low 4 bits of the control byte.
	    return ((controlAndCounter & CONTINUITY_COUNTER_MASK) >> CONTINUITY_COUNTER_SHIFT);
	}

	private void setContinuityCounter(int counter)
	{
	    // Masks to 4 bits; packetCount already stays below 16.
	    this.controlAndCounter |= (((counter) << CONTINUITY_COUNTER_SHIFT) & CONTINUITY_COUNTER_MASK);
	}

	/**
	 * Sets the sync byte.
	 */
	private void setSyncByte() {
	    syncByte = SYNC_BYTE_VALUE;
	}

	/**
	 * Handle discontinuity. Nothing is done for now.
	 */
	private void handleDiscontinuity() {
	}
    }
}
