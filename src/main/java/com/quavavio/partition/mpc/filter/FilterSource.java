package com.quavavio.partition.mpc.filter;

import com.quavavio.partition.mpc.buffer.Buffer;

import java.io.Closeable;
import java.io.IOException;

/**
 * FilterSource is the source of data for the filter. Filter
 * once it has no further data to process, it will need the
 * next buffer. The next buffer would receive data or signal
 * EOF of the source. The former would result in the filter
 * to process the filtering and the latter would result in
 * flushing of the filtered data into the destination and
 * ending the input file processing.
 */
public interface FilterSource
        extends Closeable
{
    /**
     * Returns next buffer, or null.
     */
    Buffer next()
            throws IOException;
}
