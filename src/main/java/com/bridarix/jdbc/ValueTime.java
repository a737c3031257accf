/*
 * Holds a java.sql.Time, formatted with the base class's time formatter and turned into bytes from
 * its epoch milliseconds. The Object constructor keeps a Time as is and copies any other
 * java.util.Date by milliseconds.
 */
package com.bridarix.jdbc;

import java.sql.SQLException;
import java.sql.Time;

public class ValueTime extends Value {

    Time value;

    public ValueTime() {
    }

    public ValueTime(Time val) {
        value = val;
    }

    public ValueTime(Object val) {
        if (val instanceof java.sql.Time) {
            value = (java.sql.Time) val;
        } else if (val instanceof java.util.Date) {
            value = new java.sql.Time(((java.util.Date) val).getTime());
        } else {
            // Null also lands here, where val.getClass() throws NullPointerException instead of
            // this exception.
            throw new IllegalArgumentException("Unable to convert: " + val.getClass().getName() + " into a Time");
        }
    }

    @Override
    int getType() {
        return 11;
    }

    @Override
    Time getTime() {
        return value;
    }

    @Override
    Object getObject() {
        return getTime();
    }

    @Override
    void encodeValue(EncodedDataStream dataStream) throws SQLException {
         dataStream.encodeTime(value);
    }

    @Override
    String getString() throws SQLException {
        return getTimeFormatter().format(value);
    }

    @Override
    public byte[] getAsBytes() {
        return Conversions.toBytes(value.getTime());
    }

}
