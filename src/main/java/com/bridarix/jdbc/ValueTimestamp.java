/*
 * Holds a java.sql.Timestamp and derives Date and Time views from it by milliseconds, building a
 * new object on each call. Text comes from the base class's timestamp formatter, and bytes come
 * from the epoch milliseconds.
 */
package com.bridarix.jdbc;

import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;

public class ValueTimestamp extends Value {

    Timestamp value;

    public ValueTimestamp() {
    }

    public ValueTimestamp(Timestamp val) {
        value = val;
    }

    public ValueTimestamp(Object val) {
        if (val instanceof java.sql.Timestamp) {
            value = (java.sql.Timestamp) val;
        } else if (val instanceof java.util.Date) {
            // Any other java.util.Date, such as a java.sql.Date, is copied by milliseconds. Null
            // reaches the else branch and fails in val.getClass() with NullPointerException.
            value = new java.sql.Timestamp(((java.util.Date) val).getTime());
        } else {
            throw new IllegalArgumentException("Unable to convert: " + val.getClass().getName() + " into a Timestamp");
        }
    }

    @Override
    void encodeValue(EncodedDataStream dataStream) throws SQLException {
        dataStream.encodeTimestamp(value);
    }

    @Override
    int getType() {
        return 10;
    }

    @Override
    String getString() {
        return getTimestampFormatter().format(value);
    }

    @Override
    java.sql.Date getDate() {
        // The new Date keeps the full millisecond count, time of day included, because nothing
        // here truncates it.
        return new java.sql.Date(value.getTime());
    }

    @Override
    Timestamp getTimestamp() {
        return value;
    }

    @Override
    Object getObject() {
        return getTimestamp();
    }

    @Override
    public byte[] getAsBytes() {
        return Conversions.toBytes(value.getTime());
    }

    @Override
    Time getTime() throws SQLException {
        return new Time(value.getTime());
    }

}
