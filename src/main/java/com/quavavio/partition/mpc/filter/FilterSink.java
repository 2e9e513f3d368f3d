package com.quavavio.partition.mpc.filter;

import java.io.Closeable;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * FilterSink is the sink from which a filter forwards the
 * results of manipulating data in the buffer. If filter
 * needs to wait for the next buffer to be provided it
 * calls forward() to signal that the current buffer is
 * processed. Once filter is in complete state, it calls
 * complete() to see there is no need to wait for the next
 * buffer.
 */
public interface FilterSink
        extends Closeable
{
    /**
     * Returns current buffer
     */
    ByteBuffer getCurrentBuffer()
            throws IOException;

    /**
     * Signals the completion of processing data from current
     * buffer. Next call of getCurrentBuffer() would return a
     * new buffer.
     */
    void forward()
            throws IOException;

    /**
     * Signals the filter is at the completion state and it
     * doesn't require any input from the buffer anymore.
     */
    void complete()
            throws IOException;
}
