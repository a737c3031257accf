/*
 * Wraps this package's Clob as a value. It is read as text for getString and encoding, and as
 * bytes for getAsBytes and getBlob.
 */
package com.bridarix.jdbc;

import java.sql.SQLException;

public class ValueClob extends Value {

    Clob clob;

    public ValueClob() {
    }

    public ValueClob(java.sql.Clob val) throws SQLException {
        clob = new Clob(val);
    }

    public ValueClob(Object val) throws SQLException {
        // Only this package's Clob is accepted; any other object fails the cast with
        // ClassCastException.
        clob = (Clob) val;
    }

    @Override
    int getType() {
        return 16;
    }

    @Override
    String getString() throws SQLException {
        // Positions start at 1, so this reads the whole clob, with its length cast to int.
        return clob.getSubString(1, (int) clob.length());
    }

    @Override
    Object getObject() {
        return clob;
    }

    @Override
    Clob getClob() {
        return clob;
    }

    @Override
    Blob getBlob() {
        return new Blob(clob.getBytes());
    }

    @Override
    void encodeValue(EncodedDataStream dataStream) throws SQLException {
        dataStream.encodeString(clob.getString());
    }

    @Override
    public byte[] getAsBytes() {
        return clob.getBytes();
    }

}
