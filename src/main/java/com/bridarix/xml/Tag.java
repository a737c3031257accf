/*
 * Represents an XML element as a tree of singly linked lists: children points at the first child,
 * each child points at its next sibling, and attributes form a similar chain. Parsing is recursive
 * descent over a shared Doc cursor. parse reads the start tag, parseAttributes the attributes, and
 * parseChildren the leading text and then each child in turn; each child's constructor recurses
 * and then stores the text after its end tag. The tree can be searched and edited, written back as
 * indented XML by gen, or dumped by prettyPrint and print.
 */
package com.bridarix.xml;

import com.bridarix.util.Op;

import java.util.Iterator;

public class Tag implements Iterable<Tag> {
	
	class Children implements Iterator<Tag> {
		Tag sibling;

		public Children (Tag tag) {
			sibling = tag.children;
		}
		
		/**
		 * Removal is not supported: with assertions enabled this fails, otherwise it does nothing.
		 */
		@Override
		public void remove() {
			assert false;
		}
		
		@Override
		public Tag next() {
			Tag current = sibling;
			sibling = sibling.sibling;
			return current;
		}
		
		@Override
		public boolean hasNext() {
			return (sibling != null);
		}
	};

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

	String 		 name;
	Tag	   		 children;
	Attribute  	 attributes;
	/**
	 * Next child of the same parent; null for the last child and for a root.
	 */
	Tag 	  	 sibling;
	/**
	 * Text before the first child. outerText holds the text after this element's end tag, so text
	 * between siblings belongs to the earlier sibling.
	 */
	String  	 innerText;
	String 	  	 outerText;
	boolean 	 cdata;

	private static final String FALSE = "false";
	private static final String TRUE  = "true";
	
	/**
	 * Indexed by character code; characters with no entry, and any at or above 256, are written
	 * unchanged.
	 */
	static String[] escapes = new String [256];

	static {
		escapes ['&']  = "&amp;";
		escapes ['\''] = "&apos;";
		escapes ['"']  = "&quot;";
		escapes ['<']  = "&lt;";
		escapes ['>']  = "&gt;";
	}
	
	public Tag () {	
	}

	public Tag (String newName) {	
		name = newName;
	}

	public void parse (String tag) throws XmlException {
		Doc doc = new Doc (tag);
		
		doc.skipWhite();
		
		if (!doc.match ('<'))
			throw new XmlException("expected xml tag, got " + doc.getTail());
		
		name = doc.getToken();
		
		// For a declaration, the attributes go to the Doc's declaration, and the root element that
		// follows is parsed into this tag.
		if (name.equals ("?xml"))
		{
			parseAttributes (doc);
			doc.setDeclaration (attributes);
			attributes = null;
			parse (doc);
		}
		else if (!parseAttributes (doc))
			parseChildren (doc);	
	}
	
	public void parse (Doc doc) throws XmlException {

		doc.skipWhite();
		
		if (!doc.match ('<'))
			throw new XmlException("expected xml tag, got: " + doc.getTail());

		name = doc.getToken();

		if (!parseAttributes (doc))
			parseChildren (doc);

		// Text after the element up to the next tag, leaving the cursor on that '<'.
		outerText = doc.parseText();
	}

	public boolean isNamed (String string) {
	
		return name.equals (string);
	}
	
	/**
	 * Used by parseChildren once the '<' and the name have been consumed.
	 */
	public Tag (String tag, Doc doc) throws XmlException {
		name = tag;
		if (!parseAttributes (doc))
			parseChildren(doc);
		outerText = doc.parseText();
	}

	public String getName()
	{
		return name;
	}

	public String getText() {
		return innerText;
	}

	public void setText (String text) {
		innerText = text;
	}

	public void setCData (String text) {
		innerText = text;
		cdata = true;
	}

	public Tag addChild (String name) {
		Tag child = new Tag (name);
		return addChild (child);
	}

	public Tag addChild (Tag tag) {
		// Cleared first so a tag taken from another list doesn't bring its old siblings along;
		// appending walks the whole list.
		tag.sibling = null;
		if (children != null) {
			Tag child = children;
			for (;;) {
				if (child.sibling == null)
					break;
				child = child.sibling;
			}
			child.sibling = tag;
		}
		else {
			children = tag;
		}
		return tag;
	}
	
	public Tag insert (String name, String attribute, int sequence) {
		Tag child = new Tag (name);
		
		child.addAttribute (attribute, sequence);
		
		insert (child, attribute, sequence);
		
		return child;
	}
	
	/**
	 * Keeps children ordered by an integer attribute. A child without the attribute counts as
	 * 1000000, so new tags go before such children. Equal values keep insertion order because the
	 * test is >=. Example: with children at 1 and 3, a new 2 stops the walk at 3 and goes between
	 * them.
	 */
	public void insert (Tag tag, String attribute, int sequence) {
		Tag prior = null;
		
		for (Tag child = children; child != null && sequence >= child.getIntAttribute (attribute, 1000000); child = child.sibling)
			prior = child;
		
		if (prior == null)
		{
			tag.sibling = children;
			children = tag;
		}
		else
		{
			tag.sibling = prior.sibling;
			prior.sibling = tag;
		}
	}

	/**
	 * Matches by identity, not by name; the removed tag keeps its sibling link.
	 */
	public boolean deleteItem (Tag item) {
		Tag prior = null;
		
		for (Tag child = children; child != null; child = child.sibling)
		{
			if (child == item)
			{
				if (prior == null)
					children = item.sibling;
 				else
					prior.sibling = item.sibling;
				
				return true;
			}
			
			prior = child;
		}
		
		return false;
	}
	
	public void addAttribute (String name, int value) {
		addAttribute (name, String.valueOf (value));
	}

	public void addAttribute (String name, boolean value) {
		addAttribute (name, value ? TRUE : FALSE);
	}

	public void addAttribute (String name, long value) {
		addAttribute (name, String.valueOf (value));
	}
	
	public void addAttribute (String name, String value) {
		addAttribute (new Attribute (name, value));
	}

	public void addAttribute (String name, Tag source) throws XmlException {
		addAttribute (new Attribute (name, source.getAttribute (name)));
	}
	
	/**
	 * Appends without checking names, so duplicates can exist and getAttribute returns the first.
	 */
	public void addAttribute (Attribute attribute) {

		attribute.sibling = null;
		if (attributes != null) {
			Attribute attr = attributes;
			for (;;) {
				if (attr.sibling == null) {
					attr.sibling = attribute;
					break;
				}
				attr = attr.sibling;
			}
		}
		else {
			attributes = attribute;
		}
	}
	
	public void setAttribute (String name, int value) {
		setAttribute (name, String.valueOf (value));
	}

	public void setAttribute (String name, boolean value) {
		setAttribute (name, value ? TRUE : FALSE);
	}

	public void setAttribute (String name, long value) {
		setAttribute (name, String.valueOf (value));
	}
	
	public void setAttribute (String name, Tag source) throws XmlException {
		setAttribute (name, source.getAttribute (name));
	}
	
	/**
	 * Replaces the value of the first attribute with this name, or appends a new one at the end.
	 */
	public void setAttribute (String name, String value) {
		
		if (attributes != null) {
			Attribute attr = attributes;
			
			for (;;) {
				if (attr.getName().equals (name)) {
					attr.setValue (value);
					break;
				}
				
				if (attr.sibling == null) {
					attr.sibling = new Attribute (name, value);
					attr.sibling.sibling = null;
					break;
				}
				
				attr = attr.sibling;
			}
		}
		else {
			attributes = new Attribute (name, value);
			attributes.sibling = null;
		}
	}
	
	/**
	 * Links attributes in source order up to '>'. Returns true if a '/' was seen, meaning the
	 * element is self-closing and has no children or end tag.
	 */
	public boolean parseAttributes (Doc doc) throws XmlException {
		Attribute attr = null;
		boolean empty = false;

		for (;;) {
			doc.skipWhite();
			if (doc.match ('/'))
				empty = true;
			else if (doc.match ('>'))
				break;
			else {
				// The name token stops at a space, so an '=' must follow the name directly for a
				// value to be read; otherwise the value is null.
				Attribute attribute = new Attribute (doc);

				if (attr == null)
					attributes = attribute;
				else
					attr.sibling = attribute;
				
				attr = attribute;
			}
		}

		return empty;
	}

	/**
	 * Each loop iteration starts on a '<', because parseText and each child's constructor stop
	 * there.
	 */
	public void parseChildren (Doc doc) throws XmlException {
		
		innerText = doc.parseText ();		
		
		Tag child = null;

		for (;;) {

			if (!doc.match ('<'))
			{
				doc.print("Tag.parseChildren: ", 30);
				throw new XmlException("invalid xml document -- malformed");
			}
			
			String string = doc.getToken();

			// An empty token means '<' was followed by a stop character, as in '<>' or '< a'.
			if (string.isEmpty())
				throw new XmlException("invalid xml document - malformed \"<" + doc.parseText() + "\"");

			if (string.charAt (0) == '/') {
				if (!doc.match ('>'))
					throw new XmlException("invalid xml ending tag");
				
				// The end token keeps its '/', so it must be one longer than the name: for 'item',
				// the token '/item' has length 5. The '>' must follow the name directly.
				if (name.length() + 1 == string.length()) {
					boolean match = true;

					for (int n = 0; n < name.length(); n++) {
						if (name.charAt (n) != string.charAt (n + 1)) {
							match = false;
							break;
						}
					}

					if (match)
						break;
				}

				throw new XmlException("invalid xml document -- unmatched tag \"" + name + "\"");
			}
			
			Tag item = new Tag (string, doc);
			
			if (child == null)
				children = item;
			else 
				child.sibling = item;
			
			child = item;
		}
	}

	public boolean isTag() {
		return true;
	}

	public void print() {
		prettyPrint (0);
		System.out.println();
	}

	/**
	 * Console form without any text: a tag with no children prints self-closing even when it has
	 * text.
	 */
	public void prettyPrint (int column) {

		space (column);
		System.out.print ("<"+name);

		for (Attribute attribute = attributes; attribute != null; attribute = attribute.sibling)
			attribute.print();

		if (children == null)
			System.out.println ("/>");
		else {
			System.out.println (">");
			column++;

			for (Tag item = children; item != null; item = item.sibling)
				item.prettyPrint (column);

			column--;
			space (column);
			System.out.println ("</" + name + ">");
		}
	}

	@Override
	public String toString() {
		StringBuilder stringBuffer = new StringBuilder();
		gen (0, stringBuffer);
		return stringBuffer.toString();
	}

	public void gen (int level, StringBuilder buffer) {

		int start = buffer.length();
		buffer.append ("<");
		buffer.append (name);
		// Column where wrapped attributes start, so they line up under the first one. Example: at
		// level 2, '<item' is 5 characters, giving 2*2+1+5 = 10, the column after '<item '.
		int attrIndent = level * 2 + 1 + buffer.length() - start;
		int attrLimit = buffer.length() + 60;

		for (Attribute attribute = attributes; attribute != null; attribute = attribute.sibling) 
		{
			int len = buffer.length();
			// attrLimit is reset from where each wrapped line begins, so each line of attributes
			// wraps after about 60 more characters.
			if (len < attrLimit)
				buffer.append(" ");
			else
			{
				buffer.append("\n");
				indent (attrIndent, buffer);
				attrLimit = len + 60;
			}
				
			buffer.append (attribute.getName());
			buffer.append ("=\"");
			putQuotedText (attribute.getValue(), buffer);
			buffer.append ("\"");
		}

		// A tag with text keeps its end tag on the same line as the text; a tag with neither text
		// nor children is self-closing.
		if (innerText != null) {
			buffer.append (">");
			if (cdata) {
				buffer.append (Doc.CDATA);
				buffer.append (innerText);
				buffer.append (Doc.endCDATA);
			}
			else {
				putQuotedText (innerText, buffer);
			}
		}
		else if (children == null) {
			buffer.append ("/>\n");
			return;
		}
		else {
			buffer.append (">\n");
		}
		level++;

		for (Tag child = children; child != null; child = child.sibling) {
			space (level, buffer);
			child.gen (level, buffer);
		}

		// Given the early return above, this holds only when there are children, whose output
		// ended with a newline.
		if (children != null || innerText == null)
			space (level - 1, buffer);

		buffer.append ("</");
		buffer.append (name);
		buffer.append (">\n");
	}

	/**
	 * Replaces the five markup characters with entities from the escapes table.
	 */
	public static void putQuotedText (String text, StringBuilder buffer) {

		for (int n = 0, length = text.length(); n < length; n++) {
			char c = text.charAt (n);

			if (c < escapes.length && escapes [c] != null) 
				buffer.append (escapes [c]);			
			else
				buffer.append (c);
		}
	}

	public void space (int level, StringBuilder buffer) {
		for (int n = 0; n < level; n++)
			buffer.append("  ");
	}
	
	public void indent (int spaces, StringBuilder buffer) {
		for (int n = 0; n < spaces; n++)
			buffer.append(" ");
	}
	
	@Override
	public Iterator<Tag> iterator() {
		return new Children (this);
	}
	
	public Iterator<Tag> children() {
		return new Children (this);
	}
	
	public Iterator<Attribute> getAttributes() {
		return new Attr (this);
	}
	
	public String getAttribute (String name) throws XmlException {

		for (Attribute attribute = attributes; attribute != null; attribute = attribute.sibling) {
			if (attribute.name.equals (name))
				return attribute.value;
		}

		throw new XmlException("can't find attribute \"" + name + "\"");
	}

	/**
	 * Same search, but returns defaultValue, which may be null, when the attribute is absent.
	 */
	public String getAttribute (String name, String defaultValue) {

		for (Attribute attribute = attributes; attribute != null; attribute = attribute.sibling) {
			if (attribute.name.equals (name))
				return attribute.value;
		}

		return defaultValue;
	}
	
	public int getIntAttribute (String name, int defaultValue){
		String value = getAttribute (name, null);
		if (value == null)
			return defaultValue;
		return Op.getInt(value);
	}
	
	public int getIntAttribute (String name) throws XmlException {
		String value = getAttribute (name, null);
		if (value == null)
			throw new XmlException ("can't find attribute \"" + name + "\"");
		return Op.getInt(value);
	}
	
	public boolean getBooleanAttribute (String name, boolean defaultValue) {
		String value = getAttribute (name, null);
		if (value == null)
			return defaultValue;
		// Only the exact string 'true' counts; 'TRUE' or '1' give false.
		return value.equals("true");
	}
	
	public boolean getBooleanAttribute (String name) throws XmlException {
		String value = getAttribute (name, null);
		if (value == null)
			throw new XmlException ("can't find attribute \"" + name + "\"");
		return value.equals("true");
	}

	public long getLongAttribute (String name, long defaultValue) {
		String value = getAttribute (name, null);
		if (value == null)
			return defaultValue;
		return Op.getLong(value);
	}
	
	public long getLongAttribute (String name) throws XmlException {
		String value = getAttribute (name, null);
		if (value == null)
			throw new XmlException ("can't find attribute \"" + name + "\"");
		return Op.getLong(value);
	}

	public String getValue() {
		if (children != null && children.sibling == null)
			return children.getValue();
		return null;
	}

	public Tag getChild (String name) throws XmlException {

		Tag child = findChild (name);
		
		if (child != null)
			return child;
		
		throw new XmlException("can't find \"" + name + "\" in XML tag");
	}
	
	/**
	 * A child without the attribute compares as the empty string, so searching for '' also matches
	 * such children.
	 */
	public Tag findChild (String attribute, String value) {

		for (Tag item = children; item != null; item = item.sibling)
			if (item.getAttribute (attribute, "").equals (value))
				return item;

		return null;
	}

	public Tag findChild (String name) {

		for (Tag item = children; item != null; item = item.sibling)
			if (item.isTag() && item.name.equals (name))
				return item;

		return null;
	}
	
	public void space (int column) {
		for (int n = 0; n < column; n++)
			System.out.print("  ");
	}

	public boolean hasAttributes() {
		return attributes != null;
	}
	
	public boolean hasChildren() {
		return children != null;
	}
	
	public int getAttributeCount() {
		int i = 0;
		Iterator<Attribute> attrs = getAttributes();
		
		while (attrs.hasNext())
		{
			i++;
			attrs.next();
		}
		
		return i;
	}

	public int getChildCount() {
		int i = 0;
		Iterator<Tag> tags = children();
		
		while (tags.hasNext())
		{
			i++;
			tags.next();
		}
		
		return i;
	}

	public void print (StringBuilder stringBuffer) {
		print(0, stringBuffer);
	}
	
	/**
	 * Debug listing: three spaces per level, then the name and attributes as name=value separated
	 * by ', ', without quotes or escaping; text isn't shown.
	 */
	public void print (int level, StringBuilder stringBuffer) {

		for (int n = 0; n < level; n++)
			stringBuffer.append ("   ");
	
		stringBuffer.append (name);

		String sep = " ";
		for (Attribute attribute = attributes; attribute != null; attribute = attribute.sibling) {
			stringBuffer.append (sep);
			stringBuffer.append (attribute.name);
			stringBuffer.append ("=");
			stringBuffer.append (attribute.value);
			sep = ", ";
		}

		stringBuffer.append ("\n");

		for (Tag child = children; child != null; child = child.sibling)
			child.print (level + 1, stringBuffer);
	}
}
