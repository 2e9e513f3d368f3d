/*
 * Mirrors zlib's z_stream structure in native memory through jnr-ffi, and loads the system zlib
 * library once when the class loads. Callers check available() before use, point the stream at
 * input and output buffers with set_in and set_out, and pass zlib return codes to checkError. The
 * native address from getPointer is what zlib calls operate on.
 */
package com.quavavio.partition.mpc.filter.gzip;

import java.io.IOException;
import java.nio.ByteBuffer;

import jnr.ffi.LibraryLoader;
import jnr.ffi.Struct;

public final class ZStream
        extends Struct
{
    private static jnr.ffi.Runtime runtime;
    private static Zlib zlib;
    private static jnr.ffi.Pointer zlibVersion;
    /**
     * This initializer comes before the static block, which runs later in source order and sets
     * the flag to true only when loading succeeds.
     */
    private static boolean available = false;

    static void initLibrary()
    {
        runtime = jnr.ffi.Runtime.getSystemRuntime();
        zlib = LibraryLoader.create(Zlib.class).load("z");
        zlibVersion = zlib.zlibVersion();
    }

    public static boolean available()
    {
        return available;
    }

    public static Zlib getZlib()
    {
        return zlib;
    }

    public static jnr.ffi.Pointer getZlibVersion()
    {
        return zlibVersion;
    }

    /**
     * jnr-ffi places struct fields in declaration order, so the order and widths here must match
     * the z_stream layout in zlib.
     */
    public Pointer next_in = new Pointer();
    public Unsigned32 avail_in = new Unsigned32();
    public UnsignedLong total_in = new UnsignedLong();

    public Pointer next_out = new Pointer();
    public Unsigned32 avail_out = new Unsigned32();
    public UnsignedLong total_out = new UnsignedLong();

    public UTF8StringRef msg = new UTF8StringRef();

    public Pointer internal_state = new Pointer();

    public Pointer zalloc = new Pointer();
    public Pointer zfree = new Pointer();
    public Pointer opaque = new Pointer();

    public Signed32 data_type = new Signed32();
    public UnsignedLong adler = new UnsignedLong();
    public UnsignedLong reserved = new UnsignedLong();

    private jnr.ffi.Pointer pointer;
    private ByteBuffer direct;
    private int size;

    static {
        try {
            ZStream.initLibrary();
            available = true;
        }
        catch (Throwable th) {
            // ignore
        }
    }

    /**
     * Pointer fields for state and the allocators start out null, and for zlib a null zalloc or
     * zfree means its default allocator is used.
     */
    public ZStream()
    {
        super(runtime);
        // On macOS the struct memory is allocated with a fixed size of 32 bytes
        if (!System.getProperty("os.name").toLowerCase().contains("mac")) {
            pointer = getMemory(this);
        }
        else {
            pointer = getMemory(this, 32);
        }
        size = size(this);
        internal_state.set(jnr.ffi.Pointer.wrap(runtime, 0L));
        zalloc.set(jnr.ffi.Pointer.wrap(runtime, 0L));
        zfree.set(jnr.ffi.Pointer.wrap(runtime, 0L));
        data_type.set(0);
        adler.set(0);
        reserved.set(0);
    }

    public jnr.ffi.Pointer getPointer()
    {
        return pointer;
    }

    public int getSize()
    {
        return size;
    }

    /**
     * For a heap buffer, up to 1024 bytes are copied into one reused direct buffer, which then
     * becomes the input. If 3000 bytes remain, len becomes 1024 and that is returned. If 500
     * remain, all 500 are copied, the source position is restored and the given len is kept. In
     * both cases the source buffer's position does not move.
     */
    public int set_in(ByteBuffer buff, int len)
    {
        if (!buff.isDirect()) {
            // In case the passed buffer is not direct,
            // we need to allocate direct buffer and copy the content of the specified buffer.
            // As we need to use the same buffer every time to write a content of the specified buffer,
            // we hold one direct buffer in this instance.
            if (direct == null) {
                direct = ByteBuffer.allocateDirect(1024);
            }
            else {
                direct.position(0);
                direct.limit(direct.capacity());
            }
            if (buff.remaining() > direct.limit()) {
                len = direct.limit();
                ByteBuffer bb = buff.slice();
                bb.limit(len);
                direct.put(bb);
            }
            else {
                int backupPosition = buff.position();
                direct.put(buff);
                buff.position(backupPosition);
            }
            direct.position(0);
            buff = direct;
        }
        next_in.set(jnr.ffi.Pointer.wrap(runtime, buff));
        avail_in.set(len);
        return len;
    }

    /**
     * Output must be a direct buffer, since zlib writes into its native memory.
     */
    public int set_out(ByteBuffer buff, int len)
    {
        if (!buff.isDirect()) {
            throw new IllegalArgumentException("only direct buffer is supported");
        }
        next_out.set(jnr.ffi.Pointer.wrap(runtime, buff));
        avail_out.set(len);
        return len;
    }

    /**
     * Treats only code 0 as success, and adds zlib's own message to the exception text.
     */
    public void checkError(int errorCode)
            throws IOException
    {
        if (errorCode != 0) {
            throw new IOException("zlib failed with code " + errorCode + " : " + msg.get());
        }
    }
}
