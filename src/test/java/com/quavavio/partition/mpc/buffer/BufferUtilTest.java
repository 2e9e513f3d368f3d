/*
 * Checks BufferUtil's partial copy between buffers, its whole-file transfer to a channel, and the
 * direct buffers that IoBufferAllocator produces.
 */
package com.quavavio.partition.mpc.buffer;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.file.Files;
import java.util.Random;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BufferUtilTest
{
    @Test
    void transferMovesOnlyWhatFits()
    {
        // The source holds ten bytes, and with position 2 it has eight remaining.
        ByteBuffer src = ByteBuffer.wrap(new byte[] {1, 2, 3, 4, 5, 6, 7, 8, 9, 10});
        src.position(2);
        ByteBuffer dst = ByteBuffer.allocate(4);

        // The destination has room for only 4 bytes, so 4 are copied: values 3, 4, 5 and 6. The
        // source position moves from 2 to 6, and its limit stays at 10.
        assertEquals(4, BufferUtil.transferByteBuffer(src, dst));
        assertEquals(6, src.position());
        assertEquals(10, src.limit());
        assertArrayEquals(new byte[] {3, 4, 5, 6}, dst.array());
    }

    @Test
    void transferFileSendsWholeFile(@TempDir File dir)
            throws IOException
    {
        // A fixed seed gives the same 300,000 bytes on every run, so a failure can be repeated.
        byte[] data = new byte[300_000];
        new Random(7).nextBytes(data);
        File file = new File(dir, "data.bin");
        Files.write(file.toPath(), data);

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The output channel wraps a byte-array stream, so the bytes it receives can be compared
        // with the file's contents exactly.
        BufferUtil.transferFile(file, Channels.newChannel(out));
        assertArrayEquals(data, out.toByteArray());
    }

    @Test
    void allocatesAndReleasesDirectBuffers()
    {
        ByteBuffer direct = new IoBufferAllocator(64).allocateIoBuffer().getByteBuffer();
        assertTrue(direct.isDirect());
        assertEquals(64, direct.capacity());

        // Release reports true for the direct buffer and false for a heap buffer of the same size.
        assertTrue(BufferUtil.releaseDirectBuffer(direct));
        assertFalse(BufferUtil.releaseDirectBuffer(ByteBuffer.allocate(64)));
    }
}
