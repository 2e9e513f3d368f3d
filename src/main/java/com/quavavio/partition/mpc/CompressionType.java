/*
 * Selects MessagePackerFactory's output format; its constructor refuses null.
 */
package com.quavavio.partition.mpc;

/**
 * How MessagePackerFactory writes a file: as it is, or gzip-compressed.
 */
public enum CompressionType
{
    NONE,
    GZIP
}
