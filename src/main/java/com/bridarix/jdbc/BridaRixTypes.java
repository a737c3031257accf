package com.bridarix.jdbc;

/**
 * Additional datatypes supported by BridaRix that do not have constants assigned
 * in java.sql.Types.
 */
public class BridaRixTypes {
    /**
     * Holds constants only; the private constructor prevents instantiation.
     */
    private BridaRixTypes() {
    }


    /**
     * A vector of doubles.
     */
    public static final int VECTOR_DOUBLE = -108;

}
