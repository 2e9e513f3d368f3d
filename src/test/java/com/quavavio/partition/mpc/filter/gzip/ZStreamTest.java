/*
 * Checks that native zlib loads with a "1." version, that ZStream limits heap input and refuses
 * heap output, and that checkError passes zero and throws for other codes.
 */
package com.quavavio.partition.mpc.filter.gzip;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.ByteBuffer;

import org.junit.jupiter.api.Test;

class ZStreamTest
{
    @Test
    void loadsZlib()
    {
        assertTrue(ZStream.available());
        assertTrue(ZStream.getZlibVersion().getString(0).startsWith("1."));
    }

    @Test
    void setInExposesAtMostOneKilobyteOfHeapBuffer()
    {
        ZStream stream = new ZStream();
        ByteBuffer heap = ByteBuffer.allocate(3000);

        // A 3000-byte heap buffer is offered in full, yet set_in takes 1024 bytes, returns that
        // count, sets avail_in to match, and leaves the buffer's position at 0.
        assertEquals(1024, stream.set_in(heap, heap.remaining()));
        assertEquals(1024, stream.avail_in.get());
        assertEquals(0, heap.position());
    }

    @Test
    void setOutRefusesHeapBuffer()
    {
        // Unlike set_in, set_out rejects a heap buffer outright.
        assertThrows(IllegalArgumentException.class, () -> new ZStream().set_out(ByteBuffer.allocate(16), 16));
    }

    @Test
    void checkErrorThrowsForNonZeroCode()
            throws IOException
    {
        ZStream stream = new ZStream();
        stream.checkError(0);
        // A non-zero code throws an IOException whose message begins with that code.
        IOException e = assertThrows(IOException.class, () -> stream.checkError(-3));
        assertTrue(e.getMessage().startsWith("zlib failed with code -3"));
    }
}
