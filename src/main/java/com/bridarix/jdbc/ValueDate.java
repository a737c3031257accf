/*
 * Holds a java.sql.Date. It is formatted to text with the base class's date formatter, encoded
 * through encodeDate, and turned into bytes from its epoch milliseconds.
 */
package com.bridarix.jdbc;

import java.sql.Date;
import java.sql.SQLException;

public class ValueDate extends Value {

    Date value;

    public ValueDate() {
    }

    public ValueDate(Date val) {
        value = val;
    }

    public ValueDate(Object val) {
        // A java.sql.Date is kept as is, and any other java.util.Date, such as a Timestamp, is
        // copied by milliseconds. Null falls to the else branch, where val.getClass() throws
        // NullPointerException.
        if (val instanceof java.sql.Date) {
            value = (java.sql.Date) val;
        } else if (val instanceof java.util.Date) {
            value = new java.sql.Date(((java.util.Date) val).getTime());
        } else {
            throw new IllegalArgumentException("Unable to convert: " + val.getClass().getName() + " into a Date");
        }
    }

    @Override
    int getType() {
        return 9;
    }

    @Override
    String getString() {
        return getDateFormatter().format(value);
    }

    @Override
    Date getDate() {
        return value;
    }

    @Override
    Object getObject() {
        return getDate();
    }

    @Override
    void encodeValue(EncodedDataStream dataStream) throws SQLException {
        dataStream.encodeDate(value);
    }

    @Override
    public byte[] getAsBytes() {
        // Only the millisecond count is serialized, not the formatted text.
        return Conversions.toBytes(value.getTime());
    }

}
