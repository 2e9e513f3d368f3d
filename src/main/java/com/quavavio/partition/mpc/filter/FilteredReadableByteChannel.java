package com.quavavio.partition.mpc.filter;

import com.quavavio.partition.mpc.buffer.Buffer;
import com.quavavio.partition.mpc.buffer.BufferUtil;
import com.quavavio.partition.mpc.buffer.IoBufferAllocator;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;

public class FilteredReadableByteChannel
        implements ReadableByteChannel
{
    protected ReadableByteChannel in;
    private InputFilter filter;
    private ReadableByteChannelFilterSource source;
    private Buffer buffer;

    public FilteredReadableByteChannel(ReadableByteChannel in,
            InputFilter filter, IoBufferAllocator allocator)
    {
        this.in = in;
        this.filter = filter;
        this.source = new ReadableByteChannelFilterSource(in, allocator);
        filter.setSource(this.source);
    }

    /**
     * Hands out one of the filter's buffers across as many calls as needed; the buffer is released
     * and dropped only once fully drained, and -1 is returned only when the filter is exhausted.
     */
    @Override
    public int read(ByteBuffer channelBuffer)
            throws IOException
    {
        if (buffer == null) {
            buffer = filter.next();
            if (buffer == null) {
                return -1;
            }
        }

        ByteBuffer filterBuffer = buffer.getByteBuffer();
        int transferred = BufferUtil.transferByteBuffer(filterBuffer, channelBuffer);

        if (!filterBuffer.hasRemaining()) {
            buffer.release();
            buffer = null;
        }

        return transferred;
    }

    @Override
    public boolean isOpen()
    {
        return in.isOpen();
    }

    /**
     * Releases a buffer still held from the filter, then closes the filter.
     */
    @Override
    public void close()
            throws IOException
    {
        if (buffer != null) {
            buffer.release();
            buffer = null;
        }
        filter.close();
    }
}
