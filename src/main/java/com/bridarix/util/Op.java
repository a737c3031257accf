package com.bridarix.util;

/**
 * Number parsing for Tag's typed attribute getters.
 */
public class Op {

	public static int getInt (String string) {
		return Integer.parseInt (string);
	}

	public static long getLong (String string) {
		return Long.parseLong (string);
	}
}
