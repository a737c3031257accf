package com.bridarix.jdbc;

/**
 * BridaRix implementation of the java.sql.NClob interface. This is intended to hold a Clob encoded with
 * the national character set.  In BridaRix, CLOB and NCLOB are the same JDBC type.
 *
 */
public class NClob extends Clob implements java.sql.NClob {
    /**
     * Creates an NClob with no string content.
     */
    NClob() {
        super();
    }

    NClob(String str) {
        super(str);
    }

    /**
     * A null source passes null through; otherwise the full text is copied, starting at 1 because
     * positions are 1-based.
     */
    NClob(java.sql.NClob other) throws java.sql.SQLException {
        super(other == null ? null : other.getSubString(1, (int)other.length()));
    }
}
