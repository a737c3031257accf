/*
 * Keeps a JDBC character large object in memory as one mutable String. Every position-taking
 * method goes through index, which turns a 1-based position into a 0-based one. Reads slice the
 * string, and writes rebuild it, growing it when the text runs past the end. The stream setters
 * buffer their output and apply it only on close, through store.
 */
package com.bridarix.jdbc;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;

/**
 * Character content held in one String. Positions are 1-based, as JDBC has them.
 */
public class Clob implements java.sql.Clob {

    String value;

    public Clob() {
        this("");
    }

    public Clob(String value) {
        this.value = value;
    }

    public Clob(java.sql.Clob other) throws SQLException {
        // Copies the other clob's whole text, read from position 1 for its full length cast to
        // int.
        this(other.getSubString(1, (int) other.length()));
    }

    public String getString() {
        return value;
    }

    public byte[] getBytes() {
        return value.getBytes(StandardCharsets.UTF_8);
    }

    public long length() {
        return value.length();
    }

    public String getSubString(long pos, int length) throws SQLException {
        int start = index(pos);
        // The end is clamped to the length: in "abcde", position 4 with length 5 gives start 3 and
        // end min(8, 5) = 5, so the result is "de".
        return value.substring(start, Math.min(start + length, value.length()));
    }

    public Reader getCharacterStream() {
        return new StringReader(value);
    }

    public Reader getCharacterStream(long pos, long length) throws SQLException {
        return new StringReader(getSubString(pos, (int) length));
    }

    public InputStream getAsciiStream() {
        return new ByteArrayInputStream(value.getBytes(StandardCharsets.US_ASCII));
    }

    public long position(String searchstr, long start) throws SQLException {
        int found = value.indexOf(searchstr, index(start));
        // indexOf counts from 0, so a hit is shifted to 1-based: "c" in "abcabc" from position 1
        // is found at index 2 and returned as 3.
        return found < 0 ? -1 : found + 1;
    }

    public long position(java.sql.Clob searchstr, long start) throws SQLException {
        return position(searchstr.getSubString(1, (int) searchstr.length()), start);
    }

    public int setString(long pos, String str) throws SQLException {
        int start = index(pos);
        // Overwrites from the position and lengthens the value when str runs past the end:
        // setString(4, "XYZ") on "abcde" replaces indexes 3 to 5 and gives "abcXYZ".
        value = new StringBuilder(value).replace(start, Math.min(start + str.length(), value.length()), str).toString();
        return str.length();
    }

    public int setString(long pos, String str, int offset, int len) throws SQLException {
        return setString(pos, str.substring(offset, offset + len));
    }

    public OutputStream setAsciiStream(long pos) throws SQLException {
        // Checking here makes a bad position fail at once, not only at close.
        index(pos);
        return new ByteArrayOutputStream() {
            @Override
            public void close() throws IOException {
                store(pos, toString(StandardCharsets.US_ASCII));
            }
        };
    }

    public Writer setCharacterStream(long pos) throws SQLException {
        index(pos);
        return new StringWriter() {
            @Override
            public void close() throws IOException {
                store(pos, toString());
            }
        };
    }

    public void truncate(long len) throws SQLException {
        value = value.substring(0, Math.min((int) len, value.length()));
    }

    public void free() {
    }

    private void store(long pos, String str) throws IOException {
        try {
            setString(pos, str);
        } catch (SQLException sqle) {
            throw new IOException(sqle);
        }
    }

    /**
     * The 0-based index of a 1-based position, which may be at most one past the end.
     */
    private int index(long pos) throws SQLException {
        // For a value of length 5, positions 1 to 6 pass, and 6 lets a write append.
        if (pos < 1 || pos > value.length() + 1) {
            throw new SQLException("Invalid position " + pos + " in a clob of length " + value.length());
        }
        return (int) pos - 1;
    }
}
