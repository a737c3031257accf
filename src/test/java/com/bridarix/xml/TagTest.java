/*
 * Checks the Tag XML tree in both directions: parsing from one string or from a Doc over a
 * BufferedReader, and writing with toString, whose output must parse back. It covers entities,
 * character references, CDATA, comments, declarations, malformed input, replacing against
 * appending attributes, sequence-ordered insert, removal by identity, typed attribute getters, and
 * findChild against getChild.
 */
package com.bridarix.xml;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.StringReader;

import org.junit.Test;

public class TagTest {

    private static Tag parse(String xml) throws XmlException {
        Tag tag = new Tag();
        tag.parse(xml);
        return tag;
    }

    /**
     * Parses through a Doc over a BufferedReader instead of one string, including tags split
     * across lines.
     */
    private static Tag read(String xml) throws XmlException {
        Tag tag = new Tag();
        tag.parse(new Doc(new BufferedReader(new StringReader(xml))));
        return tag;
    }

    /**
     * Joins child names in iteration order, so one assertion checks both which children exist and
     * their order.
     */
    private static String names(Tag parent) {
        StringBuilder names = new StringBuilder();
        for (Tag child : parent)
            names.append(child.getName());
        return names.toString();
    }

    @Test
    public void parsesStringWithEntitiesCdataCommentsAndSelfClosing() throws Exception {
        // Comments disappear, even inside text, and the text around them joins up, giving "x <y> &
        // z"; child elements add nothing to it. Entities expand in attributes and text alike,
        // while CDATA content stays literal.
        Tag root = parse("<!-- lead --><Root a=\"1 &lt; 2 &amp; 3\" b='it&apos;s &quot;x&quot;'>"
                + "x &lt;y&gt; &amp;<!-- <gone> --> z<Empty/><Spaced /><Data><![CDATA[<raw> & ]]></Data></Root>");
        assertEquals("Root", root.getName());
        assertEquals("1 < 2 & 3", root.getAttribute("a"));
        assertEquals("it's \"x\"", root.getAttribute("b"));
        assertEquals("x <y> & z", root.getText());
        assertEquals("EmptySpacedData", names(root));
        // A self-closing tag has null text, not an empty string.
        assertNull(root.getChild("Empty").getText());
        assertFalse(root.getChild("Spaced").hasChildren());
        assertEquals("<raw> & ", root.getChild("Data").getText());

        // The declaration is skipped, and decimal and hex character references both decode. A
        // reference above U+FFFF becomes a surrogate pair in the Java string.
        Tag declared = parse("<?xml version=\"1.0\"?>\n<Doc n='&#65;&#x42;'>&#67;&#x1F600;<C/></Doc>");
        assertEquals("Doc", declared.getName());
        assertEquals("AB", declared.getAttribute("n"));
        assertEquals("C\uD83D\uDE00", declared.getText());
        assertEquals("C", names(declared));
    }

    @Test
    public void parsesMultiLineReader() throws Exception {
        Tag root = read("<Root>\n  <Item n=\"x &amp; y\"/>\n  <Item n='2'>a &lt; b</Item>\n"
                + "  <!-- note -->\n  <Data><![CDATA[<r>]]></Data>\n</Root>\n");
        assertEquals("ItemItemData", names(root));
        // getChild gives the first Item, while findChild("n", "2") gives the Item whose attribute
        // matches.
        assertEquals("x & y", root.getChild("Item").getAttribute("n"));
        assertEquals("a < b", root.findChild("n", "2").getText());
        assertEquals("<r>", root.getChild("Data").getText());

        // line breaks stay: within a quoted value, in text, and between a name and an attribute
        Tag lines = read("<Lines\nv='l1\nl2'>t1\nt2</Lines>");
        assertEquals("l1\nl2", lines.getAttribute("v"));
        assertEquals("t1\nt2", lines.getText());
    }

    @Test
    public void readerReadsBackAttributesWrittenOnSeveralLines() throws Exception {
        // Six long attributes make toString wrap onto continuation lines indented five spaces.
        // Reading that back must give the same attributes and the identical text.
        Tag row = new Tag("Row");
        for (int i = 0; i < 6; i++)
            row.addAttribute("attribute" + i, "value-number-" + i);
        String written = row.toString();
        assertTrue(written.contains("\n     attribute"));
        Tag back = read(written);
        assertEquals(6, back.getAttributeCount());
        assertEquals("value-number-5", back.getAttribute("attribute5"));
        assertEquals(written, back.toString());
        // blank lines and "/>" on its own line are whitespace too
        assertEquals("1", read("\n<a x='1'\n/>").getAttribute("x"));
        assertEquals("1", read("\n\n<a x='1'\n\n/>").getAttribute("x"));
    }

    /**
     * The timeout turns a parser that never returns on bad input into a test failure instead of a
     * hung run.
     */
    @Test(timeout = 10000)
    public void refusesMalformedDocuments() {
        // Mismatched and unclosed tags, bare text, an unknown entity, an unterminated quote and a
        // non-numeric character reference must each throw XmlException.
        for (String bad : new String[] { "<a><b></a>", "<a><b/>", "text", "<a>&bogus;</a>", "<a x=\"1></a>", "<a>&#zz;</a>" }) {
            assertThrows(bad, XmlException.class, () -> parse(bad));
        }
        assertThrows(XmlException.class, () -> read("<a>\n<b>\n</a>\n"));
        // a reader that runs out within a tag
        assertThrows(XmlException.class, () -> read("<a x='1'"));
    }

    @Test
    public void writesEscapedTreeWithCdataAndSelfClosing() throws Exception {
        Tag root = new Tag("Root");
        // The written form puts attributes in double quotes with <, >, &, " and ' escaped, and
        // escapes < and & in text. CDATA stays raw inside its markers, each child goes on its own
        // line indented two spaces, and a childless tag self-closes.
        root.addAttribute("q", "a<b&\"c\"'>");
        root.addChild("Text").setText("x<y&z");
        root.addChild("Raw").setCData("<r>&");
        root.addChild(new Tag("Empty"));
        String xml = root.toString();
        assertEquals("<Root q=\"a&lt;b&amp;&quot;c&quot;&apos;&gt;\">\n"
                + "  <Text>x&lt;y&amp;z</Text>\n"
                + "  <Raw><![CDATA[<r>&]]></Raw>\n"
                + "  <Empty/>\n"
                + "</Root>\n", xml);
        Tag back = parse(xml);
        assertEquals("a<b&\"c\"'>", back.getAttribute("q"));
        assertEquals("x<y&z", back.getChild("Text").getText());
        assertEquals("<r>&", back.getChild("Raw").getText());

        StringBuilder attribute = new StringBuilder();
        // An attribute read from single quotes is written back in double quotes, with its entities
        // escaped again.
        new Attribute(new Doc("q='a&quot;b&amp;c'")).gen(attribute);
        assertEquals("q=\"a&quot;b&amp;c\"", attribute.toString());
    }

    @Test
    public void setAttributeReplacesWhileAddAttributeAppends() throws Exception {
        Tag tag = new Tag("T");
        // setAttribute stores int, boolean and long values as text. Setting a again replaces it in
        // place, ahead of b. addAttribute then appends a second a, and getAttribute still returns
        // the first.
        tag.setAttribute("a", 1);
        tag.setAttribute("b", true);
        tag.setAttribute("a", 2L);
        assertEquals("<T a=\"2\" b=\"true\"/>\n", tag.toString());
        tag.addAttribute("a", "3");
        assertEquals(3, tag.getAttributeCount());
        assertEquals("2", tag.getAttribute("a"));
        assertEquals("<T a=\"2\" b=\"true\" a=\"3\"/>\n", tag.toString());
    }

    @Test
    public void insertOrdersBySequenceKeepingInsertionOrderForEqualValues() {
        Tag root = new Tag("R");
        // insert stores the value as the child's attribute and orders children by it. Equal values
        // keep arrival order, so the second 3, c, follows a. The plainly added z ends up between 7
        // and 1000000.
        root.insert("a", "seq", 3);
        root.insert("b", "seq", 1);
        root.insert("c", "seq", 3);
        root.insert("d", "seq", 0);
        root.addChild("z");
        root.insert("e", "seq", 7);
        root.insert("f", "seq", 1000000);
        assertEquals("dbacezf", names(root));
        assertEquals("<c seq=\"3\"/>\n", root.findChild("c").toString());
    }

    @Test
    public void deleteItemUnlinksByIdentity() {
        // deleteItem matches the very object: a new Tag also named c is not found and returns
        // false, while the real c stays.
        Tag root = new Tag("R");
        Tag a = root.addChild("a");
        Tag b = root.addChild("b");
        Tag c = root.addChild("c");
        assertTrue(root.deleteItem(b));
        assertEquals("ac", names(root));
        assertTrue(root.deleteItem(a));
        assertFalse(root.deleteItem(new Tag("c")));
        assertEquals("c", names(root));
        assertTrue(root.deleteItem(c));
        assertFalse(root.hasChildren());
    }

    @Test
    public void typedAttributesUseDefaultsAndRefuseMissing() throws Exception {
        // "yes" reads as false rather than failing. A getter without a default throws on a missing
        // attribute, as does the one-argument getAttribute.
        Tag tag = parse("<T i=\"-42\" l=\"9000000000\" t=\"true\" f=\"yes\"/>");
        assertEquals(-42, tag.getIntAttribute("i"));
        assertEquals(7, tag.getIntAttribute("none", 7));
        assertEquals(9000000000L, tag.getLongAttribute("l"));
        assertEquals(-3L, tag.getLongAttribute("none", -3L));
        assertTrue(tag.getBooleanAttribute("t"));
        assertFalse(tag.getBooleanAttribute("f"));
        assertTrue(tag.getBooleanAttribute("none", true));
        assertThrows(XmlException.class, () -> tag.getIntAttribute("none"));
        assertThrows(XmlException.class, () -> tag.getLongAttribute("none"));
        assertThrows(XmlException.class, () -> tag.getBooleanAttribute("none"));
        assertThrows(XmlException.class, () -> tag.getAttribute("none"));
    }

    @Test
    public void findChildGivesNullWhereGetChildRefuses() throws Exception {
        // Both lookups return the same first match and differ only on a miss: findChild gives
        // null, getChild throws XmlException.
        Tag root = parse("<R><a n=\"1\"/><b n=\"2\"/><a n=\"3\"/></R>");
        assertEquals("1", root.findChild("a").getAttribute("n"));
        assertSame(root.findChild("a"), root.getChild("a"));
        assertEquals("b", root.findChild("n", "2").getName());
        assertNull(root.findChild("x"));
        assertNull(root.findChild("n", "9"));
        assertThrows(XmlException.class, () -> root.getChild("x"));
    }
}
