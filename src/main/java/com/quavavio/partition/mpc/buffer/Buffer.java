/*
 * Wraps a ByteBuffer so it can be passed along and freed once.
 */
package com.quavavio.partition.mpc.buffer;

import java.nio.ByteBuffer;

/**
 * Holds one ByteBuffer handed between filters; whoever holds it last releases it.
 */
public class Buffer
{
    private final ByteBuffer byteBuffer;

    public Buffer(ByteBuffer byteBuffer)
    {
        this.byteBuffer = byteBuffer;
    }

    public ByteBuffer getByteBuffer()
    {
        return byteBuffer;
    }

    /**
     * Frees the buffer's memory at once; the buffer must not be used afterwards.
     */
    public void release()
    {
        // The boolean from releaseDirectBuffer is dropped, so callers cannot tell whether memory
        // was freed.
        BufferUtil.releaseDirectBuffer(byteBuffer);
    }
}
