/*
 * Holds one codec input slot as a mutable record: the codec's buffer index, its ByteBuffer, and
 * the size, presentation time and end-of-stream flag used when the slot is queued back.
 */
package com.evnetia.codecs;

import java.nio.ByteBuffer;

public class BufferDetails{

    private boolean    eos;
    /**
     * Codec sets this to -1 when no slot could be dequeued and again after submission.
     */
    private int        bufferIndex;
    private ByteBuffer dataBuffer;
    private int offset;
    private long pts;
    private int size;

    public ByteBuffer getDataBuffer() {
        return dataBuffer;
    }
    public void setDataBuffer(ByteBuffer dataBuffer) {
        this.dataBuffer = dataBuffer;
    }
    public int getOffset() {
        return offset;
    }
    public void setOffset(int offset) {
        this.offset = offset;
    }
    public long getPts() {
        return pts;
    }
    public void setPts(long pts) {
        this.pts = pts;
    }
    public boolean isEos() {
        return eos;
    }
    public void setEos(boolean eos) {
        this.eos = eos;
    }
    public int getBufferIndex() {
        return bufferIndex;
    }
    public void setBufferIndex(int bufferIndex) {
        this.bufferIndex = bufferIndex;
    }
    public int getSize() {
        return size;
    }
    public void setSize(int size) {
        this.size = size;
    }


}
