/*
 * Native zlib calls mapped through jnr-ffi; zlibVersion returns a text pointer.
 */
package com.quavavio.partition.mpc.filter.gzip;

/**
 * The functions of the native zlib library that ZStream loads.
 */
public interface Zlib
{
    jnr.ffi.Pointer zlibVersion();
}
