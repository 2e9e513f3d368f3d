/*
 * Each call returns a new direct buffer of the fixed size; nothing is pooled.
 */
package com.quavavio.partition.mpc.buffer;

import java.nio.ByteBuffer;

/**
 * Allocates the direct buffers that channels read into and filters hand on.
 */
public class IoBufferAllocator
{
    private final int bufferSize;

    public IoBufferAllocator(int bufferSize)
    {
        this.bufferSize = bufferSize;
    }

    public Buffer allocateIoBuffer()
    {
        return new Buffer(ByteBuffer.allocateDirect(bufferSize));
    }
}
