/*
 * Holds a short as an unscaled number plus a decimal scale. getBigDecimal and getBoolean read the
 * raw pair. The other numeric getters, the bytes and the encoding go through getShort. When the
 * scale is non-zero, getShort converts the value with reScale and casts the result back to short.
 */
package com.bridarix.jdbc;

import java.math.BigDecimal;
import java.sql.SQLException;

public class ValueShort extends Value {

    short value;

    short scale;

    public ValueShort() {
    }

    public ValueShort(short val, int scl) {
        value = val;
        scale = (short) scl;
    }

    public ValueShort(Object val, int scl) {
        value = (Short) val;
        scale = (short) scl;
    }

    @Override
    int getType() {
        return 4;
    }

    @Override
    int getScale() {
        return scale;
    }

    @Override
    void encodeValue(EncodedDataStream dataStream) throws SQLException {
        // Shorts are written with encodeInt, using the scale-0 result rather than the stored
        // unscaled number.
        dataStream.encodeInt(getShort());
    }

    @Override
    boolean getBoolean() {
        // Tests the raw unscaled number, ignoring the scale.
        return value != 0;
    }

    @Override
    String getString() {
        return getString(value, scale);
    }

    @Override
    short getShort() {
        return scale == 0 ? value : (short) reScale(value, scale, 0);
    }

    @Override
    int getInt() {
        return getShort();
    }

    @Override
    long getLong() {
        return getShort();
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
        // The stored short is the unscaled part, so value 250 with scale 1 gives 25.0.
        return BigDecimal.valueOf(value, scale);
    }

    @Override
    Object getObject() {
        return getShort();
    }

    @Override
    public byte[] getAsBytes() {
        return Conversions.toBytes(getShort());
    }

}
