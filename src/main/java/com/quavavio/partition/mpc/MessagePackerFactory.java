/*
 * Turns a file into a MessagePack writer, putting a GZIP stream between the packer and the file
 * when the chosen compression type is GZIP. The packer owns the file stream it is given, so
 * closing the packer is what closes the file.
 */
package com.quavavio.partition.mpc;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.zip.GZIPOutputStream;

import org.msgpack.core.MessagePack;
import org.msgpack.core.MessagePacker;
import org.msgpack.core.Preconditions;

public class MessagePackerFactory
{
    private final CompressionType compressionType;

    public MessagePackerFactory(CompressionType type)
            throws IOException
    {
        this.compressionType = Preconditions.checkNotNull(type, "compression type is null");
    }

    public MessagePacker openFile(File file)
            throws IOException
    {
        OutputStream fileStream = Files.newOutputStream(file.toPath());

        OutputStream out;
        // Any compression type other than GZIP writes bytes to the file unchanged.
        switch (compressionType) {
            case GZIP:
                out = new GZIPOutputStream(fileStream);
                break;
            default:
                out = fileStream;
        }
        return MessagePack.newDefaultPacker(out);
    }
}
