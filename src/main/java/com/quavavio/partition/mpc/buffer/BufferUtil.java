/*
 * Static helpers for moving bytes between NIO buffers and channels and for freeing direct buffers
 * early. A class-load step looks up a JDK-internal cleaner method, and releaseDirectBuffer later
 * uses it if it was found.
 */
package com.quavavio.partition.mpc.buffer;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.WritableByteChannel;
import java.nio.file.Files;

public abstract class BufferUtil
{
    private static Method cleanerMethod;

    static {
        // If the internal class or its method cannot be found, m stays null and
        // releaseDirectBuffer reports false instead of failing.
        Method m = null;
        try {
            Class<?> cl = Class.forName("sun.nio.ch.DirectBuffer");
            m = cl.getMethod("cleaner");
        }
        catch (Exception e) {
            // ignore
        }
        cleanerMethod = m;
    }

    /**
     * Copies as much of src as fits into dst and returns the count. For example, with 100 bytes
     * left in src and 40 free in dst, src is limited to 40 bytes, 40 are copied, src keeps 60 and
     * 40 is returned.
     */
    public static int transferByteBuffer(ByteBuffer src, ByteBuffer dst)
    {
        int startPosition = dst.position();
        int dataRemaining = src.remaining();
        int bufferCapacity = dst.remaining();
        if (bufferCapacity < dataRemaining) {
            int limitBackup = src.limit();
            try {
                // The temporary limit keeps put from throwing BufferOverflowException, and finally
                // restores the limit even if put fails.
                src.limit(src.position() + bufferCapacity);
                dst.put(src);
            }
            finally {
                src.limit(limitBackup);
            }
        }
        else {
            dst.put(src);
        }

        return dst.position() - startPosition;
    }

    public static void transferFile(File file, WritableByteChannel dst)
            throws IOException
    {
        // The length is read once before the channel opens, so the loop sends exactly that many
        // bytes.
        long remaining = file.length();
        try (FileChannel fc = (FileChannel) Files.newByteChannel(file.toPath())) {
            long offset = 0;
            while (offset < remaining) {
                // transferTo may move fewer bytes than asked, so the loop keeps advancing the
                // offset until everything is sent.
                long sent = fc.transferTo(offset, remaining - offset, dst);
                if (sent < 0) {
                    throw new EOFException();
                }
                offset += sent;
            }
        }
    }

    public static boolean releaseDirectBuffer(ByteBuffer buffer)
    {
        // Returns false when no cleaner was found or when calling it throws; in that case the
        // buffer is freed only by garbage collection.
        if (cleanerMethod
                != null) { // This hack will release a direct buffer immediately rather than waiting for GC.
            try {
                Object cleaner = cleanerMethod.invoke(buffer);
                Method cleanMethod = cleaner.getClass().getMethod("clean");
                cleanMethod.invoke(cleaner);
                return true;
            }
            catch (Throwable e) {
                e.printStackTrace();
            }
        }
        return false;
    }
}
