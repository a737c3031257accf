/*
 * Tokenizes XML text for the Tag parser: every read method consumes from, or peeks at, one cursor
 * over a growing buffer. Text comes either from a whole string or a line at a time from a reader,
 * so scanners that reach the end of the buffer call getLine and rescan before giving up. getToken
 * reads names and quoted values, parseText reads character data up to the next tag, and skipWhite
 * passes over spacing and comments. getString and processEscapes decode entities and CDATA.
 */
package com.bridarix.xml;

import java.io.BufferedReader;
import java.io.IOException;

/**
 * A cursor (offset) over a buffer. A reader-backed Doc appends one line at a time, with its line
 * break, and length always tracks the buffer size.
 */
public class Doc 
{
	StringBuilder document;
	int offset;
	int length;
	Attribute declaration;
	BufferedReader inputStream;

	final static String CDATA = "<![CDATA[";
	final static String endCDATA = "]]>";
	
	final static String COMMENT = "<!--";
	final static String endCOMMENT = "-->";

	public Doc (String doc) {

		document = new StringBuilder (doc);

		offset = 0;
		length = document.length(); 
	}

	public Doc (BufferedReader stream) {

		document = new StringBuilder ();

		offset = 0;
		length = document.length(); 

		inputStream = stream;
		// Loads the first line so the buffer isn't empty when parsing starts; an empty reader
		// leaves length at zero.
		getLine();
	}

	public void print (String text, int len) {
		print (text, offset, len);
	}

	public void print (String text, int pos, int len) {
		int end = Math.min(pos + len, length);
		System.out.println(text + document.substring(pos, end));
	}

	public void setDeclaration (Attribute attributes) {
		declaration = attributes;
	}

	public char getChar() throws XmlException {
		if (offset >= length)
			throw new XmlException("unexpect end of xml document");
		return document.charAt(offset);
	}

	public boolean match (char c) {

		if (offset < length && document.charAt (offset) == c) {
			offset++;
			return true;
		}

		return false;
	}

	public boolean isChar (char c) {

		if (offset < length && document.charAt (offset) == c)
			return true;

		return false;
	}

	/**
	 * Returns character data from the cursor up to the next '<' that starts a tag, leaving the
	 * cursor on that '<'. Comments and CDATA sections don't end the text, and an entity's
	 * characters up to ';' are passed over. For example, 'a &lt; b<x/>' yields 'a < b' with the
	 * cursor on '<x'.
	 */
	public String parseText() throws XmlException {
		String string;
		boolean escape = false;
		boolean cdata = false;
		// Set once any entity, comment or CDATA section is seen, so the slice must be decoded by
		// processEscapes rather than copied as it is.
		boolean escapes = false;

		do
		{
			for (int n = offset; n < length; n++) 
			{
				char c = document.charAt (n);

				if (escape) {
					if (c == ';')
						escape = false;
				}
				else if (cdata) {
					if (c == ']' && checkString (n, endCDATA)) {
						n += endCDATA.length() - 1;
						cdata = false;
					}
				}
				else if (c == '<') {

					if (checkString (n, COMMENT)) {
						escapes = true;
						// commentEnd returns the index past '-->' and the loop's n++ adds one, so
						// the minus one resumes scanning right after the comment.
						n = commentEnd (n + COMMENT.length()) - 1;
						continue;
					}

					if (checkString (n, CDATA)) {
						cdata = true;
						escapes = true;
						continue;
					}

					if (escapes)
						string = processEscapes (offset, n);
					else 
						string = document.substring (offset, n);

					offset = n;
					return string;
				}
				else if (c == '&') {
					escape = true;
					escapes = true;
				}
			}
		}
		while (getLine());

		if (escapes)
			return processEscapes (offset, length);

		return document.substring (offset, length);
	}

	/**
	 * Named and numeric entities become their characters, CDATA contents are copied without their
	 * markers, and comments are dropped. An '&' with no recognised name prints up to 50 characters
	 * of context and throws. Note that '&nbsp;' becomes a plain space.
	 */
	public String processEscapes (int from, int to) throws XmlException { 
		StringBuilder builder = new StringBuilder(to - from);

		for (int n = from; n < to; n++) {
			char c = document.charAt (n);

			if (c == '&') 
			{
				if (checkString (n, "&lt;"))
					builder.append ('<');
				else if (checkString (n, "&gt;"))
					builder.append ('>');
				else if (checkString (n, "&quote;"))
					builder.append ('"');
				else if (checkString (n, "&quot;"))
					builder.append ('"');
				else if (checkString (n, "&apos;"))
					builder.append ('\'');
				else if (checkString (n, "&amp;"))
					builder.append ('&');
				else if (checkString (n, "&nbsp;"))
					builder.append(' ');
				else if (checkString (n, "&#"))
					builder.append (charReference (n + 2));
				else {
					print ("Bad excape: ", n, 50);
					throw new XmlException("invalid escape seqeuence");
				}

				for (;;) {
					c = document.charAt (n);
					if (c == ';')
						break;
					n++;
				}
			}
			else if (c == '<') 
			{
				if (checkString (n, CDATA))
				{
					n += CDATA.length();
					for (;;) {
						c = document.charAt (n);
						if (c == ']' && checkString (n, endCDATA)) {
							n += endCDATA.length() - 1;
							break;
						}
						builder.append (c);
						n++;
					}
				}
				else if (checkString (n, COMMENT)) {
					n = commentEnd (n + COMMENT.length()) - 1;
				}
			}
			else {
				builder.append (c);
			}
		}

		return builder.toString();
	}

	/**
	 * Skips whitespace and comments, stopping on the first other character or at the end of the
	 * input. A reader-backed Doc pulls further lines as needed.
	 */
	public void skipWhite() {
		// True while inside a comment. Both jumps below are one short of the marker length because
		// the loop's offset++ supplies the last step.
		boolean comment = false;

		for (; available(); offset++) {
			char c = document.charAt (offset);

			if (comment) {
				if (c == '-' && checkString (offset, endCOMMENT)) {
					comment = false;
					offset += 2;
				}
				continue;
			}

			if (c == '<' && checkString (offset, COMMENT)) {
				comment = true;
				offset += COMMENT.length() - 1;
			}
			else if (c != ' ' && c != '\t' && c != '\n' && c != '\r') {
				break;
			}
		}
	}

	/**
	 * On success the cursor ends on the final '>' of '-->', since skipComment stops there rather
	 * than after it. If the comment is unclosed, the cursor ends at the buffer end.
	 */
	public boolean checkComment() {
		if (!checkString (offset, COMMENT))
			return false;
		offset += COMMENT.length();
		skipComment();
		return true;
	}

	/**
	 * Searches only the loaded buffer without pulling lines; with no '-->' it returns length, so
	 * the comment runs to the end.
	 */
	public int commentEnd (int start) {
		for (int n = start; n < length; n++) {
			if (document.charAt (n) == '-' && checkString (n, endCOMMENT))
				return n + endCOMMENT.length();
		}
		return length;
	}

	public void skipComment() {
		for (; offset < length; offset++) {
			char c = document.charAt (offset);

			if (c == '-' && checkString (offset, endCOMMENT)) {
				offset += endCOMMENT.length() - 1;
				break;
			}
		}
	}

	public boolean checkString (int offset, String string) {
		int len = string.length();

		if (offset + len > length)
			return false;

		for (int n = 0; n < len; n++) {
			if (document.charAt (offset + n) != string.charAt (n))
				return false;
		}

		return true;
	}

	/**
	 * A quoted token runs to the matching quote, its entities are decoded by getString, and the
	 * cursor goes past the closing quote. An unquoted token stops before '=', '>', whitespace, or
	 * a '/' after its first character, so '/item' stays whole for end tags while 'br/' yields
	 * 'br'. The token is empty when the cursor already sits on a stop character.
	 */
	public String getToken() throws XmlException {

		available();
		
		char quote = getChar();
		boolean hasEscape = false;

		// A quoted token starts after its quote, which is passed once, however many lines it spans.
		if (quote == '"' || quote == '\'')
			offset++;

		// keep reading lines until the token is terminated
		do
		{
			if (quote == '"' || quote == '\'') 
			{
				for (int n = offset; n < length; n++) {
					char c = document.charAt (n);

					if (c == quote) {
						String token;
						if (hasEscape)
							token = getString (offset, n);
						else
							token = document.substring (offset, n);
						offset = n + 1;
						return token;
					}

					if (c == '&')
						hasEscape = true;
				}
			}
			else
			{
				for (int n = offset; n < length; n++) {

					char c = document.charAt (n);

					if (n > offset && c == '/' ||
							c == '=' || c == '>' || 
							c == ' ' || c == '\t' || 
							c == '\n' || c == '\r') 
					{
						String token = document.substring (offset, n);
						offset = n;
						return token;
					}
				}
			}
		}
		while (getLine());

		throw new XmlException("unterminated xml token");
	}

	/**
	 * Pulls lines, blank ones too, until a character is at offset; false once the input has none.
	 */
	private boolean available() {
		while (offset >= length) {
			if (!getLine())
				return false;
		}
		return true;
	}

	private boolean getLine() {
		if (inputStream == null)
			return false;
		
		try {
			String line = inputStream.readLine();
			if (line == null)
				return false;
			document.append (line).append ('\n');
			length = document.length();
			return true;
			
		} catch (IOException exception) {
			// Dropping the reader makes every later getLine return false, so a read error behaves
			// like end of input.
			inputStream = null;
			return false;
		}
	}

	/**
	 * The character of a numeric reference whose digits start at start and end at ';': decimal, or
	 * hexadecimal after 'x'.
	 */
	private String charReference (int start) throws XmlException {
		try {
			// Without a ';', indexOf gives -1 and substring throws; that error becomes an
			// XmlException, as a bad number or code point does. Example: '&#x3C;' passes digits
			// 'x3C', parsed in base 16 as 60, giving '<'.
			String number = document.substring (start, document.indexOf (";", start));
			int code = number.startsWith ("x") ? Integer.parseInt (number.substring (1), 16) : Integer.parseInt (number);
			return new String (Character.toChars (code));
		} catch (RuntimeException exception) {
			throw new XmlException("invalid escape seqeuence");
		}
	}

	public String getTail() {
		if (offset >= length)
			return "<end of string>";

		return document.substring (offset);
	}

	boolean startsWith (String substring, int offset) {

		int pos = document.indexOf (substring, offset);
		return pos == offset;
		
	}

	/**
	 * Decodes entities in a quoted token. After an '&', the entity name is recognised and its
	 * character appended, and skip drops the rest of the entity up to its ';'. It accepts fewer
	 * names than processEscapes, so '&nbsp;' and '&quote;' throw here. Example: 'a&amp;b' gives
	 * 'a&b'.
	 */
	public String getString (int offset, int end) throws XmlException {
		StringBuilder builder = new StringBuilder();
		boolean skip = false;

		for (int n = offset; n < end;) {
			char c = document.charAt (n++);

			if (c == '&') {
				if (startsWith ("amp;", n))
					builder.append ('&');
				else if (startsWith ("apos;", n))
					builder.append ('\'');
				else if (startsWith ("quot;", n))
					builder.append ('"');
				else if (startsWith ("lt;", n))
					builder.append ('<');
				else if (startsWith ("gt;", n))
					builder.append ('>');
				else if (startsWith ("#", n))
					builder.append (charReference (n + 1));
				else
					throw new XmlException("bad xml escape sequence");
				skip = true;
			}
			else if (!skip)
				builder.append (c);
			else if (c == ';')
				skip = false;
		}

		return builder.toString();
	}
}
