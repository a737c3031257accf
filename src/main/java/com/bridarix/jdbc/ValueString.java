/*
 * Holds text and converts it on demand. The numeric getters parse it with the standard parse
 * methods and rethrow NumberFormatException as SQLException carrying the text. The date, time and
 * timestamp getters parse with the base class's formatters and rethrow ParseException as
 * SQLException in the same way. The boolean getter matches only the word true.
 */
package com.bridarix.jdbc;

import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.text.ParseException;

public class ValueString extends Value {

    String value;

    public ValueString() {
    }

    public ValueString(String val) {
        value = val;
    }

    public ValueString(Object val) {
        value = (String) val;
    }

    public ValueString(Clob val) {
        // Reads the field of this package's Clob directly rather than through a JDBC call.
        value = val.value;
    }

    public ValueString(java.sql.Clob val) throws SQLException {
        // Positions start at 1, so the whole clob is read, with its length cast to int.
        value = val.getSubString(1, (int) val.length());
    }

    @Override
    int getType() {
        return 1;
    }

    @Override
    void encodeValue(EncodedDataStream dataStream) throws SQLException {
        dataStream.encodeString(value);
    }

    @Override
    String getString() {
        return value;
    }

    @Override
    byte getByte() throws SQLException {
        try {
            // A number outside -128 to 127, such as "300", also throws NumberFormatException and
            // so ends up as SQLException.
            return Byte.parseByte(value);
        }
        catch (NumberFormatException e) {
            throw new SQLException("Unable to convert string: " + value, e);
        }
    }

    @Override
    short getShort() throws SQLException {
        try {
            return Short.parseShort(value);
        }
        catch (NumberFormatException e) {
            throw new SQLException("Unable to convert string: " + value, e);
        }
    }

    @Override
    int getInt() throws SQLException {
        try {
            // Surrounding spaces are not trimmed, so " 5" fails here and becomes SQLException.
            return Integer.parseInt(value);
        }
        catch (NumberFormatException e) {
            throw new SQLException("Unable to convert string: " + value, e);
        }
    }

    @Override
    long getLong() throws SQLException {
        try {
            return Long.parseLong(value);
        }
        catch (NumberFormatException e) {
            throw new SQLException("Unable to convert string: " + value, e);
        }
    }

    @Override
    float getFloat() throws SQLException {
        try {
            // parseFloat trims whitespace and accepts forms such as "1e3", "NaN" and "Infinity".
            return Float.parseFloat(value);
        }
        catch (NumberFormatException e) {
            throw new SQLException("Unable to convert string: " + value, e);
        }
    }

    @Override
    double getDouble() throws SQLException {
        try {
            return Double.parseDouble(value);
        }
        catch (NumberFormatException e) {
            throw new SQLException("Unable to convert string: " + value, e);
        }
    }

    @Override
    Object getObject() {
        return getString();
    }

    @Override
    public byte[] getAsBytes() {
        return Conversions.toBytes(value);
    }

    @Override
    Date getDate() throws SQLException {
        try {
            // DateFormat.parse reads from the start of the string into a java.util.Date, whose
            // milliseconds become the java.sql.Date.
            return new Date(getDateFormatter().parse(value).getTime());
        }
        catch (ParseException e) {
            throw new SQLException(MessageFormat.format("Unable to parse \"{0}\" into a Date", value), e);
        }
    }

    @Override
    Timestamp getTimestamp() throws SQLException {
        try {
            return new Timestamp(getTimestampFormatter().parse(value).getTime());
        }
        catch (ParseException e) {
            throw new SQLException(MessageFormat.format("Unable to parse \"{0}\" into a Timestamp", value), e);
        }
    }

    @Override
    Time getTime() throws SQLException {
        try {
            return new Time(getTimeFormatter().parse(value).getTime());
        }
        catch (ParseException e) {
            throw new SQLException(MessageFormat.format("Unable to parse \"{0}\" into a Time", value), e);
        }
    }

    @Override
    boolean getBoolean() {
        // Only a case-insensitive "true" gives true, so "1", "yes" and null all give false.
        return value == null ? false : "true".equalsIgnoreCase(value);
    }

}
