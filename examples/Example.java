/*
 * Writes four values with MessagePackerFactory into a gzip temp file, then reads them back without
 * the factory. The read path stacks three layers: a byte channel on the file, a
 * FilteredReadableByteChannel that passes the raw bytes through an InputStreamFilter which gunzips
 * them, and a MessageUnpacker on a stream view of that channel. One IoBufferAllocator supplies the
 * buffers for both the filter and the channel.
 */
import com.quavavio.partition.mpc.CompressionType;
import com.quavavio.partition.mpc.MessagePackerFactory;
import com.quavavio.partition.mpc.buffer.IoBufferAllocator;
import com.quavavio.partition.mpc.filter.FilteredReadableByteChannel;
import com.quavavio.partition.mpc.filter.InputStreamFilter;
import com.quavavio.partition.mpc.filter.gzip.ZStream;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.Channels;
import java.nio.file.Files;
import java.util.zip.GZIPInputStream;

import org.msgpack.core.MessagePack;
import org.msgpack.core.MessagePacker;
import org.msgpack.core.MessageUnpacker;

/**
 * Writes a gzip-compressed MessagePack file, reads it back through a gunzipping filter, and
 * prints the values and the zlib that ZStream loaded.
 */
public class Example
{
    public static void main(String[] args)
            throws IOException
    {
        File file = File.createTempFile("example", ".msgpack.gz");
        // The file is removed when the JVM exits, so repeated runs leave nothing behind.
        file.deleteOnExit();
        // The try block closes the packer before the file is opened for reading below.
        try (MessagePacker packer = new MessagePackerFactory(CompressionType.GZIP).openFile(file)) {
            packer.packString("hello").packInt(42).packDouble(3.5).packBoolean(true);
        }

        IoBufferAllocator allocator = new IoBufferAllocator(4096);
        // The anonymous subclass only has to supply the decoding stream; the filter provides
        // getSourceStream, which carries the raw file bytes.
        InputStreamFilter gunzip = new InputStreamFilter(allocator)
        {
            @Override
            protected InputStream createStream()
                    throws IOException
            {
                return new GZIPInputStream(getSourceStream());
            }
        };
        try (FilteredReadableByteChannel channel =
                new FilteredReadableByteChannel(Files.newByteChannel(file.toPath()), gunzip, allocator);
                MessageUnpacker unpacker = MessagePack.newDefaultUnpacker(Channels.newInputStream(channel))) {
            // This loops until the unpacker runs out of input, printing the string, int, double
            // and boolean in the order they were packed.
            while (unpacker.hasNext()) {
                System.out.println(unpacker.unpackValue());
            }
        }

        // getZlibVersion is called only when available() is true; getString(0) reads the version
        // text from the pointer's start.
        System.out.println("zlib available: " + ZStream.available()
                + (ZStream.available() ? ", version " + ZStream.getZlibVersion().getString(0) : ""));
    }
}
