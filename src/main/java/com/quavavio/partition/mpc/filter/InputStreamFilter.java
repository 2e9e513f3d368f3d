package com.quavavio.partition.mpc.filter;

import com.quavavio.partition.mpc.buffer.Buffer;
import com.quavavio.partition.mpc.buffer.BufferUtil;
import com.quavavio.partition.mpc.buffer.IoBufferAllocator;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;

/**
 * InputStreamFilter simplifies the implementation of
 * filtering. To implement a filter one needs to derive from
 * this class and implement the createStream() function that
 * wraps the InputStream provided by this class to do the
 * processing.
 *
 * Things that InputStreamFilter takes care of:
 *
 * - reading input from the source and providing it in a
 * form of the InputStream
 *
 * - reading the output from the filtering stream into
 * newly allocated buffers returned by next()
 */
public class InputStreamFilter
        implements InputFilter, FilterSource
{
    /**
     * Presents the FilterSource buffers as an InputStream for the stream built by createStream().
     */
    private class SourceInputStream
            extends InputStream
    {
        private Buffer buffer;
        private byte[] singleByte;
        private byte[] lastArray = null;
        private ByteBuffer lastBuffer = null;

        @Override
        public int read()
                throws IOException
        {
            if (singleByte == null) {
                singleByte = new byte[1];
            }

            // The mask keeps bytes 0x80 to 0xff from coming back negative, since -1 means end of
            // stream.
            return read(singleByte) == 1 ? singleByte[0] & 0xff : -1;
        }

        @Override
        public int read(byte[] b, int off, int len)
                throws IOException
        {
            // Reuses the wrapper when the caller passes the same array again, saving one
            // allocation per read on the usual loop over a fixed array.
            ByteBuffer byteBuffer = lastArray == b ? lastBuffer : ByteBuffer.wrap(b);

            // for cases where len > buffer.len, this will have no impact
            byteBuffer.limit(Math.min(off + len, byteBuffer.capacity()));
            byteBuffer.position(off);

            lastBuffer = byteBuffer;
            lastArray = b;

            int transferred;
            // read from source may return 0 bytes, but we cannot let this
            // number to bubble up the call hierarchy as this will be treated
            // as EOF. EOF is only returned when the source has no more data
            // to provide and it signals EOF.
            do {
                transferred = read(byteBuffer);
            }
            while (transferred == 0);

            return transferred;
        }

        /**
         * Same draining logic as FilteredReadableByteChannel.read: one source buffer lasts across
         * calls and is released once empty.
         */
        private int read(ByteBuffer channelBuffer)
                throws IOException
        {
            if (buffer == null) {
                buffer = source.next();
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

        /**
         * Only the held buffer is released; the source is closed by the enclosing filter.
         */
        @Override
        public void close()
                throws IOException
        {
            if (buffer != null) {
                buffer.release();
                buffer = null;
            }
        }
    }

    private FilterSource source;
    private IoBufferAllocator bufferAllocator;
    private InputStream sourceStream;
    private ReadableByteChannel filteringChannel;

    public InputStreamFilter(IoBufferAllocator bufferAllocator)
        throws IOException
    {
        this.bufferAllocator = bufferAllocator;
        sourceStream = new SourceInputStream();
    }

    protected InputStream getSourceStream()
    {
        return sourceStream;
    }

    /**
     * Subclasses override this to wrap getSourceStream() in a filtering stream; the default passes
     * data through unchanged.
     */
    protected InputStream createStream()
            throws IOException
    {
        return getSourceStream();
    }

    @Override
    public void setSource(FilterSource source)
    {
        this.source = source;
    }

    protected ReadableByteChannel createChannel()
            throws IOException
    {
        return Channels.newChannel(createStream());
    }

    /**
     * Returns a freshly allocated buffer whose position to limit spans the filtered bytes read, or
     * null at end of stream. The caller owns the returned buffer; on null or exception it is
     * released here.
     */
    @Override
    public Buffer next()
            throws IOException
    {
        Buffer filterBuffer = bufferAllocator.allocateIoBuffer();
        try {
            // get the filterBuffer
            ByteBuffer channelBuffer = filterBuffer.getByteBuffer();
            int begin = channelBuffer.position();

            do {
                // Created lazily because createStream() may read from the source, which is only
                // set once setSource has been called.
                if (filteringChannel == null) {
                    filteringChannel = createChannel();
                }

                int size = filteringChannel.read(channelBuffer);

                if (size < 0) {
                    return null;
                }
            }
            while (channelBuffer.position() == begin); // skip empty reads

            // Flips the buffer by hand so reading starts at begin rather than at zero.
            channelBuffer.limit(channelBuffer.position());
            channelBuffer.position(begin);

            Buffer retval = filterBuffer;
            filterBuffer = null;
            return retval;
        }
        finally {
            if (filterBuffer != null) {
                filterBuffer.release();
            }
        }
    }

    /**
     * After reset the source is null, so setSource must be called again before the next read.
     */
    @Override
    public void reset()
            throws IOException
    {
        if (filteringChannel != null) {
            filteringChannel.close();
            filteringChannel = null;
        }

        if (source != null) {
            source.close();
            source = null;
        }
    }

    @Override
    public void close()
            throws IOException
    {
        if (filteringChannel != null) {
            filteringChannel.close();
            filteringChannel = null;
        }

        if (source != null) {
            source.close();
            source = null;
        }
    }
}
