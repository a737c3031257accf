/*
 * Abstract base for typed values. Each subclass supplies its type number, encoding, object and
 * string forms, and overrides the getters it can serve. byte, short and int are cast from getLong,
 * and float from getDouble. A subclass that overrides getLong therefore gains the narrower
 * getters, with truncating casts. Both getBytes(SQLContext) and getAsBytes fall back to
 * getBytes(). Static helpers format scaled decimals, rescale them and build date formatters.
 */
package com.bridarix.jdbc;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;

/**
 * A typed column or parameter value. Conversions that a subclass does not override are refused
 * with an SQLException that names the value's class and the type asked for.
 */
public abstract class Value {

    abstract int getType();

    abstract void encodeValue(EncodedDataStream dataStream) throws SQLException;

    abstract Object getObject() throws SQLException;

    abstract String getString() throws SQLException;

    int getScale() {
        return 0;
    }

    byte getByte() throws SQLException {
        // The cast keeps only the low eight bits: a long of 300 becomes the byte 44.
        return (byte) getLong();
    }

    short getShort() throws SQLException {
        return (short) getLong();
    }

    int getInt() throws SQLException {
        return (int) getLong();
    }

    long getLong() throws SQLException {
        throwConversionNotImplemented("long");
        // The return is never reached, since the call above always throws.
        return 0;
    }

    float getFloat() throws SQLException {
        return (float) getDouble();
    }

    double getDouble() throws SQLException {
        throwConversionNotImplemented("double");
        return 0;
    }

    boolean getBoolean() throws SQLException {
        throwConversionNotImplemented("boolean");
        return false;
    }

    BigDecimal getBigDecimal() throws SQLException {
        throwConversionNotImplemented("BigDecimal");
        return null;
    }

    Date getDate() throws SQLException {
        throwConversionNotImplemented("Date");
        return null;
    }

    Time getTime() throws SQLException {
        throwConversionNotImplemented("Time");
        return null;
    }

    Timestamp getTimestamp() throws SQLException {
        throwConversionNotImplemented("Timestamp");
        return null;
    }

    Clob getClob() throws SQLException {
        throwConversionNotImplemented("Clob");
        return null;
    }

    Blob getBlob() throws SQLException {
        throwConversionNotImplemented("Blob");
        return null;
    }

    byte[] getBytes() throws SQLException {
        throwConversionNotImplemented("bytes");
        return null;
    }

    /**
     * The context is ignored here; a subclass overrides this when its bytes depend on it.
     */
    byte[] getBytes(SQLContext sqlContext) throws SQLException {
        return getBytes();
    }

    double[] getVectorDouble() throws SQLException {
        throwConversionNotImplemented("double[]");
        return null;
    }

    public byte[] getAsBytes() throws SQLException {
        return getBytes();
    }

    void throwConversionNotImplemented(String type) throws SQLException {
        throw new SQLException("Conversion from " + getClass().getSimpleName() + " to " + type + " is not implemented");
    }

    /**
     * The plain decimal of unscaled × 10^-scale, e.g. 12345 with scale 2 gives "123.45".
     */
    static String getString(long unscaled, int scale) {
        return BigDecimal.valueOf(unscaled, scale).toPlainString();
    }

    /**
     * Multiplies or divides by the power of ten between the scales; division truncates toward zero.
     */
    static long reScale(long value, int fromScale, int toScale) {
        // Only one of the two loops runs. reScale(12345, 2, 4) multiplies twice to 1234500.
        // reScale(-12345, 2, 0) divides twice to -123, because integer division drops the fraction
        // toward zero.
        for (int n = fromScale; n < toScale; n++) {
            value *= 10;
        }
        for (int n = toScale; n < fromScale; n++) {
            value /= 10;
        }
        return value;
    }

    /**
     * Each call returns a new formatter, so callers never share one SimpleDateFormat instance.
     */
    static SimpleDateFormat getDateFormatter() {
        return new SimpleDateFormat("yyyy-MM-dd");
    }

    static SimpleDateFormat getTimeFormatter() {
        return new SimpleDateFormat("HH:mm:ss");
    }

    static SimpleDateFormat getTimestampFormatter() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
    }
}
