/*
 * Feeds a filter from a readable channel by filling one freshly allocated buffer per call to next.
 * Each returned buffer is readable from its starting position up to the last byte read, and the
 * caller owns it and must release it. End of stream on the channel becomes a null return.
 */
package com.quavavio.partition.mpc.filter;

import com.quavavio.partition.mpc.buffer.Buffer;
import com.quavavio.partition.mpc.buffer.IoBufferAllocator;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;

public class ReadableByteChannelFilterSource
        implements FilterSource
{
    private ReadableByteChannel channel;
    private IoBufferAllocator bufferAllocator;

    public ReadableByteChannelFilterSource(ReadableByteChannel channel, IoBufferAllocator bufferAllocator)
    {
        this.channel = channel;
        this.bufferAllocator = bufferAllocator;
    }

    @Override
    public Buffer next()
            throws IOException
    {
        // The buffer is released in the finally block on every exit except a successful return.
        Buffer filterBuffer = bufferAllocator.allocateIoBuffer();
        try {
            // get the filterBuffer
            ByteBuffer channelBuffer = filterBuffer.getByteBuffer();
            int begin = channelBuffer.position();

            // A read of zero bytes is retried, so next never returns an empty buffer; a negative
            // count returns null, and the finally block then frees the buffer.
            do {
                int size = channel.read(channelBuffer);

                if (size < 0) {
                    return null;
                }
            }
            while (channelBuffer.position() == begin); // skip empty reads

            // Limit and position are set so that only the bytes just read are visible to the
            // caller.
            channelBuffer.limit(channelBuffer.position());
            channelBuffer.position(begin);

            Buffer retval = filterBuffer;
            // Clearing the local variable stops the finally block from releasing the buffer that
            // is being handed out.
            filterBuffer = null;
            return retval;
        }
        finally {
            if (filterBuffer != null) {
                filterBuffer.release();
            }
        }
    }

    @Override
    public void close()
            throws IOException
    {
        channel.close();
    }
}
