package com.bridarix.jdbc;

import java.math.BigDecimal;
import java.sql.SQLException;

/**
 * Holds a double and hands it out as itself, a truncated long, text, an exact BigDecimal or bytes.
 */
public class ValueDouble extends Value {

    double value;

    public ValueDouble() {
    }

    public ValueDouble(double val) {
        value = val;
    }

    public ValueDouble(Object val) {
        // Any Number is accepted, so an Integer is widened and a BigDecimal is rounded into the
        // double.
        value = ((Number) val).doubleValue();
    }

    @Override
    int getType() {
        return 8;
    }

    @Override
    String getString() {
        return String.valueOf(value);
    }

    @Override
    double getDouble() {
        return value;
    }

    @Override
    long getLong() {
        // The cast drops the fraction toward zero, so 2.9 becomes 2 and -2.9 becomes -2.
        return (long) value;
    }

    @Override
    Object getObject() {
        return getDouble();
    }

    @Override
    void encodeValue(EncodedDataStream dataStream) throws SQLException {
        dataStream.encodeDouble(value);
    }

    @Override
    BigDecimal getBigDecimal() throws SQLException {
        // This BigDecimal constructor keeps the exact binary value, so 0.1 yields a long expansion
        // rather than 0.1.
        return new BigDecimal(value);
    }

    @Override
    public byte[] getAsBytes() {
        return Conversions.toBytes(value);
    }
}
