/*
 * Turns primitives, strings and double arrays into byte arrays using ByteBuffer, whose default
 * order is big-endian. EncodedDataStream writes these arrays after each type byte.
 */
package com.bridarix.jdbc;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * Big-endian byte forms of values; strings are UTF-8.
 */
public class Conversions {

    public static byte[] toBytes(short value) {
        return ByteBuffer.allocate(Short.BYTES).putShort(value).array();
    }

    public static byte[] toBytes(int value) {
        return ByteBuffer.allocate(Integer.BYTES).putInt(value).array();
    }

    public static byte[] toBytes(long value) {
        return ByteBuffer.allocate(Long.BYTES).putLong(value).array();
    }

    public static byte[] toBytes(double value) {
        return ByteBuffer.allocate(Double.BYTES).putDouble(value).array();
    }

    public static byte[] toBytes(String value) {
        return value.getBytes(StandardCharsets.UTF_8);
    }

    public static byte[] toBytes(double[] values) {
        // The capacity is exact, at eight bytes per double, so three values fill a 24-byte array
        // in order and array() returns only those bytes.
        ByteBuffer buffer = ByteBuffer.allocate(values.length * Double.BYTES);
        for (double value : values) {
            buffer.putDouble(value);
        }
        return buffer.array();
    }
}
