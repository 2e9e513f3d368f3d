/*
 * Tests MessagePackerFactory against standard readers. writeValues packs an int and a string, and
 * assertValues expects them back in that order. Plain output is read from the file directly and
 * gzip output through GZIPInputStream. The last test checks that the constructor rejects null with
 * a fixed message.
 */
package com.quavavio.partition.mpc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.zip.GZIPInputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.msgpack.core.MessagePack;
import org.msgpack.core.MessagePacker;
import org.msgpack.core.MessageUnpacker;

class MessagePackerFactoryTest
{
    /**
     * JUnit creates a new temporary directory for each test and deletes it afterwards.
     */
    @TempDir
    File dir;

    private static void writeValues(CompressionType type, File file)
            throws IOException
    {
        // try-with-resources closes the packer, so the file is complete before any assertion opens
        // it.
        try (MessagePacker packer = new MessagePackerFactory(type).openFile(file)) {
            packer.packInt(42).packString("mpc");
        }
    }

    private static void assertValues(InputStream in)
            throws IOException
    {
        try (MessageUnpacker unpacker = MessagePack.newDefaultUnpacker(in)) {
            // Reading in any other order fails, because the unpacker decodes strictly in sequence:
            // the int first, then the string.
            assertEquals(42, unpacker.unpackInt());
            assertEquals("mpc", unpacker.unpackString());
        }
    }

    @Test
    void writesPlainFile()
            throws IOException
    {
        File file = new File(dir, "plain.msgpack");
        writeValues(CompressionType.NONE, file);
        assertValues(Files.newInputStream(file.toPath()));
    }

    @Test
    void writesGzipFile()
            throws IOException
    {
        File file = new File(dir, "values.msgpack.gz");
        writeValues(CompressionType.GZIP, file);
        byte[] bytes = Files.readAllBytes(file.toPath());
        // The first two bytes must match the gzip signature, which shows the data was compressed
        // and not just written plainly.
        assertEquals((byte) 0x1f, bytes[0]);
        assertEquals((byte) 0x8b, bytes[1]);
        assertValues(new GZIPInputStream(Files.newInputStream(file.toPath())));
    }

    @Test
    void refusesNullType()
    {
        NullPointerException e = assertThrows(NullPointerException.class, () -> new MessagePackerFactory(null));
        assertEquals("compression type is null", e.getMessage());
    }
}
