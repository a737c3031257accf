/*
 * Holds one name/value pair of an XML tag, linked to the next pair of the same tag through sibling
 * so that a Tag can keep its attributes as a singly linked list. An attribute can be built
 * directly, copied, or parsed from a Doc at its cursor, and it writes itself as escaped markup.
 */
package com.bridarix.xml;

import java.util.Iterator;

public class Attribute 
{
	/**
	 * Next attribute of the same tag, or null at the end of the list; the copy constructor leaves
	 * it null.
	 */
	Attribute sibling;
	String name;
	String value;

	class Attr implements Iterator<Attribute> {
		Attribute nextAttribute;
		
		public Attr (Tag tag) {
			nextAttribute = tag.attributes;
		}
		
		@Override
		public void remove() {
			assert false;
		}
		
		@Override
		public Attribute next() {
			Attribute attribute = nextAttribute;
			nextAttribute = attribute.sibling;
			return attribute;
		}
		
		@Override
		public boolean hasNext() {
			return (nextAttribute != null);
		}
	};

	
	public Attribute(String attributeName, String attributeValue) {
		name = attributeName;
		value = attributeValue;
	}
	
	public Attribute (Attribute attribute) {
		name = attribute.name;
		value = attribute.value;
	}
	
	public Attribute (Doc doc) throws XmlException {
		parse (doc);	
	}

	public void parse (Doc doc) throws XmlException {
	
		name = doc.getToken();

		if (doc.match ('=')) {
			value = doc.getToken();
		}
	}
	
	public String getName() {
		return name;
	}
	
	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
	
	public void print() {
		System.out.print (" "+name+"=\"" + value+"\"");
	}

	/**
	 * The value is written with the five markup characters as entities, as Tag.gen writes it.
	 */
	public void gen (StringBuilder buffer) {
		buffer.append(name);
		buffer.append ("=\"");

		Tag.putQuotedText (value, buffer);
		buffer.append ("\"");
	}
}
