package com.bridarix.jdbc;

import java.io.ByteArrayOutputStream;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;

/**
 * A growing buffer of encoded values. Each value is a type byte, the type numbers of the Value
 * classes, then its bytes: a length first for strings, byte arrays and vectors; dates and times as
 * epoch milliseconds.
 */
public class EncodedDataStream {
    private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

    public void encodeBytes(byte[] value) {
        put(14, Conversions.toBytes(value.length));
        buffer.writeBytes(value);
    }

    public void encodeString(String value) {
        byte[] bytes = Conversions.toBytes(value);
        put(1, Conversions.toBytes(bytes.length));
        buffer.writeBytes(bytes);
    }

    public void encodeInt(int value) {
        put(5, Conversions.toBytes(value));
    }

    public void encodeLong(long value) {
        put(6, Conversions.toBytes(value));
    }

    public void encodeDouble(double value) {
        put(8, Conversions.toBytes(value));
    }

    public void encodeDate(Date value) {
        put(9, Conversions.toBytes(value.getTime()));
    }

    public void encodeTimestamp(Timestamp value) {
        put(10, Conversions.toBytes(value.getTime()));
    }

    public void encodeTime(Time value) {
        put(11, Conversions.toBytes(value.getTime()));
    }

    public void encodeVectorDouble(double[] values) {
        put(26, Conversions.toBytes(values.length));
        buffer.writeBytes(Conversions.toBytes(values));
    }

    public byte[] toByteArray() {
        return buffer.toByteArray();
    }

    private void put(int type, byte[] bytes) {
        buffer.write(type);
        buffer.writeBytes(bytes);
    }
}
