/*
 * Holds a long as an unscaled number plus a decimal scale. getBigDecimal and getBoolean read the
 * raw pair. Every narrower getter, the object form, the bytes and the encoding go through getLong.
 * When the scale is non-zero, getLong converts the value with reScale to scale 0.
 */
package com.bridarix.jdbc;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.text.MessageFormat;

public class ValueLong extends Value {

    long value;

    short scale;

    public ValueLong() {
    }

    public ValueLong(long val, int scl) {
        value = val;
        scale = (short) scl;
    }

    public ValueLong(Object x, int scl) {
        value = (Long) x;
        scale = (short) scl;
    }

    @Override
    int getType() {
        return 6;
    }

    @Override
    int getScale() {
        return scale;
    }

    @Override
    void encodeValue(EncodedDataStream dataStream) throws SQLException {
        dataStream.encodeLong(getLong());
    }

    @Override
    String getString() {
        return getString(value, scale);
    }

    @Override
    boolean getBoolean() {
        // Tests the raw unscaled number, so the scale has no effect here.
        return value != 0;
    }

    @Override
    byte getByte() throws SQLException {
        // For example, 300 fails this check and raises SQLException rather than wrapping.
        if (getLong() > Byte.MAX_VALUE || getLong() < Byte.MIN_VALUE) {
            throw new SQLException(MessageFormat.format("Overflow for type byte: {0} ", getLong()));
        }
        return (byte)getLong();
    }

    @Override
    short getShort() {
        return (short)getLong();
    }

    @Override
    int getInt() {
        // This is a plain cast with no range check, so 5000000000 becomes 705032704.
        return (int)getLong();
    }

    @Override
    double getDouble() {
        return getLong();
    }

    @Override
    float getFloat() {
        return getLong();
    }

    @Override
    long getLong() {
        return scale == 0 ? value : reScale(value, scale, 0);
    }

    @Override
    BigDecimal getBigDecimal() throws SQLException {
        // Reads the unscaled value directly, so 12345 with scale 3 gives 12.345.
        return BigDecimal.valueOf(value, scale);
    }

    @Override
    Object getObject() {
        return getLong();
    }

    @Override
    public byte[] getAsBytes() {
        return Conversions.toBytes(getLong());
    }

}
