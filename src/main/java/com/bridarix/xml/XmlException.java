/*
 * Checked exception thrown for malformed XML and missing attributes or children.
 */
package com.bridarix.xml;

public class XmlException extends Exception {
	
	public XmlException(String string) {
		super (string);
	}
}
