package com.quavavio.partition.mpc.filter;

import com.quavavio.partition.mpc.buffer.Buffer;

import java.io.Closeable;
import java.io.IOException;

/**
 * InputFilter processes data buffer by buffer. It uses a
 * FilterSource to get the input that it needs to process
 * and returns the filtered output from next().
 */
public interface InputFilter extends Closeable
{
    /**
     * Set the source of the filter.
     */

    void setSource(FilterSource source);

    /**
     * Returns next buffer, or null.
     */

    Buffer next()
            throws IOException;

    /**
     * Resets the filter state.
     */

    void reset()
            throws IOException;
}
