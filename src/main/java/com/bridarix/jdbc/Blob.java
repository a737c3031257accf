package com.bridarix.jdbc;

/**
 * Binary content held in one array.
 */
public class Blob {
    private final byte[] value;

    public Blob(byte[] value) {
        this.value = value;
    }

    public byte[] getBytes() {
        return value;
    }
}
