/*
 * Wraps a double array as a driver Value: it returns the array itself as the object, renders it as
 * bracketed comma-separated text, and hands it to the data stream or Conversions for encoding and
 * bytes.
 */
package com.bridarix.jdbc;

import java.sql.SQLException;

public class ValueVector extends Value {
    private final double[] values;

    public ValueVector(double[] value) {
        this.values = value;
    }

    /**
     * Only a double[] is accepted; any other object, null included, fails the instanceof test and
     * throws IllegalArgumentException.
     */
    public ValueVector(Object value) {
        if (value instanceof double[]) {
            this.values = (double[]) value;
        } else {
            throw new IllegalArgumentException("Can only create a VECTOR(<dim>,DOUBLE) from double[]");
        }
    }

    @Override
    int getType() {
        return 26;
    }

    @Override
    String getString() {
        // For example {1.5, 2.0} becomes "[1.5,2.0]", and an empty array gives "[]".
        String[] stringArray = new String[values.length];
        for (int i = 0; i < values.length; i++) {
            stringArray[i] = String.valueOf(values[i]);
        }
        return '[' + String.join(",", stringArray) + ']';
    }

    @Override
    Object getObject() throws java.sql.SQLException {
        return getVectorDouble();
    }

    @Override
    double[] getVectorDouble() {
        return this.values;
    }

    @Override
    void encodeValue(EncodedDataStream d) throws java.sql.SQLException {
        d.encodeVectorDouble(this.values);
    }

    @Override
    byte[] getBytes(SQLContext sqlContext) throws SQLException {
        return getBytes();
    }

    @Override
    public byte[] getBytes() {
        return Conversions.toBytes(this.values);
    }
}
