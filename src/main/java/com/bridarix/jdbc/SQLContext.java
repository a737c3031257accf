package com.bridarix.jdbc;

/**
 * The context in which a value is converted to bytes; Value.getBytes(SQLContext) takes it.
 */
public class SQLContext {
}
