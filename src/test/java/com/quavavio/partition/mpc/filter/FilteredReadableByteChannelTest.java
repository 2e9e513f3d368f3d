/*
 * Runs the filter chain end to end on 5000 random bytes. The data goes through GunzipFilter either
 * behind a FilteredReadableByteChannel or pulled directly with InputFilter.next. setSource links
 * filters so that one filter's output becomes another's input, and reset lets a filter take a new
 * source. With 64-byte buffers, the data spans many buffers on every path.
 */
package com.quavavio.partition.mpc.filter;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.util.Random;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipException;

import com.quavavio.partition.mpc.buffer.Buffer;
import com.quavavio.partition.mpc.buffer.IoBufferAllocator;
import org.junit.jupiter.api.Test;

class FilteredReadableByteChannelTest
{
    /**
     * All filters and sources share this allocator, so every buffer in the chain holds 64 bytes.
     */
    private static final IoBufferAllocator ALLOCATOR = new IoBufferAllocator(64);

    /**
     * Decodes gzip: createStream wraps the filter's source stream, so whatever feeds the filter
     * must be gzip data.
     */
    private static class GunzipFilter
            extends InputStreamFilter
    {
        GunzipFilter()
                throws IOException
        {
            super(ALLOCATOR);
        }

        @Override
        protected InputStream createStream()
                throws IOException
        {
            return new GZIPInputStream(getSourceStream());
        }
    }

    private static final byte[] DATA = new byte[5000];

    static {
        // Seed 3 makes DATA identical on every run.
        new Random(3).nextBytes(DATA);
    }

    private static byte[] gzip(byte[] data)
            throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (GZIPOutputStream gz = new GZIPOutputStream(out)) {
            gz.write(data);
        }
        return out.toByteArray();
    }

    /**
     * Wraps an in-memory channel as a filter source, so a filter can be fed without a file.
     */
    private static ReadableByteChannelFilterSource sourceOf(byte[] data)
    {
        return new ReadableByteChannelFilterSource(Channels.newChannel(new ByteArrayInputStream(data)), ALLOCATOR);
    }

    /**
     * The 10-byte chunk is cleared after each read, so chunk.position() is the number of bytes
     * just read. A read of 0 keeps the loop going, and only -1 ends it.
     */
    private static byte[] readAll(ReadableByteChannel channel)
            throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ByteBuffer chunk = ByteBuffer.allocate(10);
        while (channel.read(chunk) >= 0) {
            out.write(chunk.array(), 0, chunk.position());
            chunk.clear();
        }
        return out.toByteArray();
    }

    /**
     * next() returns null once the filter is exhausted. Each buffer is read from its position to
     * its limit and then released here, since the caller holds it last.
     */
    private static byte[] drain(InputFilter filter)
            throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Buffer buffer = filter.next(); buffer != null; buffer = filter.next()) {
            ByteBuffer bytes = buffer.getByteBuffer();
            while (bytes.hasRemaining()) {
                out.write(bytes.get());
            }
            buffer.release();
        }
        return out.toByteArray();
    }

    @Test
    void readsThroughFilter()
            throws IOException
    {
        ReadableByteChannel in = Channels.newChannel(new ByteArrayInputStream(gzip(DATA)));
        try (FilteredReadableByteChannel channel = new FilteredReadableByteChannel(in, new GunzipFilter(), ALLOCATOR)) {
            assertArrayEquals(DATA, readAll(channel));
        }
    }

    @Test
    void failsOnInputTheFilterRefuses()
            throws IOException
    {
        // Raw DATA is not gzip, so the filter's GZIPInputStream rejects it. The ZipException comes
        // from read, not from building the channel.
        ReadableByteChannel in = Channels.newChannel(new ByteArrayInputStream(DATA));
        FilteredReadableByteChannel channel = new FilteredReadableByteChannel(in, new GunzipFilter(), ALLOCATOR);
        assertThrows(ZipException.class, () -> channel.read(ByteBuffer.allocate(10)));
    }

    @Test
    void chainsFiltersAndResets()
            throws IOException
    {
        // DATA is gzipped twice: the inner filter removes one layer and the outer filter removes
        // the second.
        InputStreamFilter inner = new GunzipFilter();
        inner.setSource(sourceOf(gzip(gzip(DATA))));
        InputStreamFilter outer = new GunzipFilter();
        outer.setSource(inner);
        assertArrayEquals(DATA, drain(outer));

        // After reset the same outer filter takes a fresh single-gzip source and must produce DATA
        // again.
        outer.reset();
        outer.setSource(sourceOf(gzip(DATA)));
        assertArrayEquals(DATA, drain(outer));
        outer.close();
    }
}
