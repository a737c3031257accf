/*
 * Holds a raw byte array as a driver value, built from an array, an Object cast to byte[], or
 * either blob type read in full. The getters hand back that same array, except getString, which
 * decodes it to text. Numeric getters are refused through throwConversionNotImplemented.
 */
package com.bridarix.jdbc;

import java.sql.SQLException;

public class ValueBytes extends Value {

    byte[] value;

    public ValueBytes() {
    }

    public ValueBytes(byte[] val) {
        value = val;
    }

    public ValueBytes(Object x) {
        value = (byte[]) x;
    }

    public ValueBytes(Blob blob) throws SQLException {
        value = blob.getBytes();
    }

    public ValueBytes(java.sql.Blob blob) throws SQLException {
        // JDBC blob positions start at 1, and the length is cast to int, so the whole blob is read
        // into one array.
        value = blob.getBytes(1, (int) blob.length());
    }

    @Override
    int getType() {
        return 14;
    }

    @Override
    void encodeValue(EncodedDataStream dataStream) throws SQLException {
        dataStream.encodeBytes(value);
    }

    @Override
    Object getObject() {
        return getBytes();
    }

    @Override
    byte[] getBytes() {
        return value;
    }

    @Override
    String getString() {
        // Decodes with the platform default charset, since no charset is named here.
        return new String(value);
    }

    @Override
    public byte[] getAsBytes() {
        return value;
    }

    @Override
    byte getByte() throws SQLException {
        // The 0 below is returned only if throwConversionNotImplemented comes back without
        // throwing; the other numeric getters follow the same pattern.
        throwConversionNotImplemented("byte");
        return 0;
    }

    @Override
    short getShort() throws SQLException {
        throwConversionNotImplemented("short");
        return 0;
    }

    @Override
    int getInt() throws SQLException {
        throwConversionNotImplemented("int");
        return 0;
    }

    @Override
    long getLong() throws SQLException {
        throwConversionNotImplemented("long");
        return 0;
    }

    @Override
    double getDouble() throws SQLException {
        throwConversionNotImplemented("double");
        return 0;
    }

    @Override
    float getFloat() throws SQLException {
        throwConversionNotImplemented("float");
        return 0;
    }

}
