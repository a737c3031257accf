/*
 * Holds an int as an unscaled number plus a decimal scale. getBigDecimal and getBoolean read the
 * raw pair directly. Every other numeric getter, the object form, the bytes and the encoded form
 * go through getInt. When the scale is non-zero, getInt converts the value with reScale to scale
 * 0.
 */
package com.bridarix.jdbc;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.text.MessageFormat;

public class ValueInt extends Value {

    int value;

    short scale;

    public ValueInt() {
    }

    public ValueInt(int val, int scl) {
        value = val;
        scale = (short) scl;
    }

    public ValueInt(Object x, int scl) {
        value = (Integer) x;
        scale = (short) scl;
    }

    @Override
    int getType() {
        return 5;
    }

    @Override
    int getScale() {
        return scale;
    }

    @Override
    void encodeValue(EncodedDataStream dataStream) throws SQLException {
        // Encodes the scale-0 result of getInt, not the stored unscaled number, so the scale is
        // not written here.
        dataStream.encodeInt(getInt());
    }

    @Override
    String getString() {
        return getString(value, scale);
    }

    @Override
    boolean getBoolean() {
        // Tests the raw unscaled number, so the scale has no effect on the result.
        return value != 0;
    }

    @Override
    byte getByte() throws SQLException {
        // For example, 200 fails this check and raises SQLException instead of wrapping to -56.
        if (getInt() > Byte.MAX_VALUE || getInt() < Byte.MIN_VALUE) {
            throw new SQLException(MessageFormat.format("Overflow for type byte: {0} ", getInt()));
        }
        return (byte) getInt();
    }

    @Override
    short getShort() {
        // This is a plain cast with no range check, so 70000 becomes 4464.
        return (short) getInt();
    }

    @Override
    int getInt() {
        return scale == 0 ? value : (int) reScale(value, scale, 0);
    }

    @Override
    long getLong() {
        return getInt();
    }

    @Override
    double getDouble() {
        return getInt();
    }

    @Override
    float getFloat() {
        return getInt();
    }

    @Override
    BigDecimal getBigDecimal() throws SQLException {
        // The stored int is the unscaled part, so value 12345 with scale 2 gives 123.45.
        return BigDecimal.valueOf(value, scale);
    }

    @Override
    Object getObject() {
        return getInt();
    }

    @Override
    public byte[] getAsBytes() {
        return Conversions.toBytes(getInt());
    }

}
