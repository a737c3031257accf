/*
 * Checks the jdbc Value types on fixed inputs: how scaled integers print and truncate, range
 * checks in narrowing getters, parsing strings into numbers and dates, the wording of refused
 * conversions, reading blobs, clobs and vectors, and the exact bytes from encodeValue and
 * getAsBytes. A scaled value is an unscaled integer plus a count of decimal places.
 */
package com.bridarix.jdbc;

import static org.junit.Assert.*;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;

import javax.sql.rowset.serial.SerialBlob;
import javax.sql.rowset.serial.SerialClob;

import org.junit.Test;

public class ValueTest {

    /**
     * Expected byte forms of 1.0 and 2.5, compared with what ValueDouble and ValueVector produce;
     * they are never computed from the doubles here.
     */
    private static final byte[] ONE_POINT_ZERO = { 0x3F, (byte) 0xF0, 0, 0, 0, 0, 0, 0 };
    private static final byte[] TWO_POINT_FIVE = { 0x40, 0x04, 0, 0, 0, 0, 0, 0 };

    /**
     * Joins arrays in order, so an expected stream can be written as one piece per encoded value.
     */
    private static byte[] concat(byte[]... parts) {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        for (byte[] part : parts)
            out.writeBytes(part);
        return out.toByteArray();
    }

    @Test
    public void scaledIntegersFormatKeepFractionAndTruncateTowardZero() throws Exception {
        // 12345 at scale 2 prints as 123.45. getInt truncates toward zero, giving 123 here and
        // -123, not -124, for the negative value below.
        ValueInt positive = new ValueInt(12345, 2);
        assertEquals("123.45", positive.getString());
        assertEquals(123, positive.getInt());
        assertEquals(new BigDecimal("123.45"), positive.getBigDecimal());
        ValueInt negative = new ValueInt(-12345, 2);
        assertEquals("-123.45", negative.getString());
        assertEquals(-123, negative.getInt());
        ValueLong small = new ValueLong(-999L, 2);
        assertEquals("-9.99", small.getString());
        assertEquals(-9L, small.getLong());
        // A scale larger than the digit count pads with zeros after the point: 5 at scale 9 is
        // 0.000000005.
        assertEquals("0.000000005", new ValueLong(5L, 9).getString());
        ValueShort shortValue = new ValueShort((short) -250, 2);
        assertEquals("-2.50", shortValue.getString());
        assertEquals(-2, shortValue.getShort());
        assertEquals(new BigDecimal("-2.50"), shortValue.getBigDecimal());
    }

    @Test
    public void getByteRefusesOverflowAfterRescaling() throws Exception {
        // Range is checked after rescaling. 12799 at scale 2 is 127.99, which truncates to 127 and
        // fits. -12900 at scale 2 is -129, one below the byte minimum, so it throws.
        assertEquals(127, new ValueInt(12799, 2).getByte());
        assertEquals(-128, new ValueLong(-128L, 0).getByte());
        assertThrows(SQLException.class, () -> new ValueInt(128, 0).getByte());
        assertThrows(SQLException.class, () -> new ValueInt(-12900, 2).getByte());
        assertThrows(SQLException.class, () -> new ValueLong(1000L, 0).getByte());
    }

    @Test
    public void stringParsesNumbersAndRefusesBadOnes() throws Exception {
        ValueString number = new ValueString("-42");
        assertEquals(-42, number.getInt());
        assertEquals(-42L, number.getLong());
        assertEquals(-42, number.getShort());
        assertEquals(-42, number.getByte());
        assertEquals(2.5, new ValueString("2.5").getDouble(), 0);
        assertEquals(2.5f, new ValueString("2.5").getFloat(), 0);
        // Integer getters refuse a string with a fraction instead of truncating it, unlike the
        // scaled values above; 200 parses but is refused as out of byte range.
        assertThrows(SQLException.class, () -> new ValueString("1.5").getInt());
        assertThrows(SQLException.class, () -> new ValueString("4x2").getLong());
        assertThrows(SQLException.class, () -> new ValueString("4x2").getDouble());
        assertThrows(SQLException.class, () -> new ValueString("200").getByte());
    }

    @Test
    public void stringParsesDatesTimesAndTimestamps() throws Exception {
        // Only the dash and colon forms parse. A timestamp must carry fractional seconds, since
        // one without them is refused.
        assertEquals(Date.valueOf("2024-02-29"), new ValueString("2024-02-29").getDate());
        assertEquals(Time.valueOf("13:45:30"), new ValueString("13:45:30").getTime());
        assertEquals(Timestamp.valueOf("2024-02-29 13:45:30.123"),
                new ValueString("2024-02-29 13:45:30.123").getTimestamp());
        assertThrows(SQLException.class, () -> new ValueString("29.02.2024").getDate());
        assertThrows(SQLException.class, () -> new ValueString("13h45").getTime());
        assertThrows(SQLException.class, () -> new ValueString("2024-02-29 13:45:30").getTimestamp());
    }

    @Test
    public void refusedConversionNamesValueClassAndType() {
        // The message names the Value class, and for ValueBytes it also names the requested type,
        // long.
        SQLException date = assertThrows(SQLException.class, () -> new ValueDate(Date.valueOf("2024-01-01")).getInt());
        assertTrue(date.getMessage(), date.getMessage().contains("ValueDate"));
        SQLException bytes = assertThrows(SQLException.class, () -> new ValueBytes(new byte[] { 1 }).getLong());
        assertTrue(bytes.getMessage(), bytes.getMessage().contains("ValueBytes"));
        assertTrue(bytes.getMessage(), bytes.getMessage().contains("long"));
    }

    @Test
    public void bytesFromArrayAndFromBlob() throws Exception {
        byte[] ab = { 'a', 'b' };
        ValueBytes fromArray = new ValueBytes(ab);
        assertEquals("ab", fromArray.getString());
        assertArrayEquals(ab, fromArray.getAsBytes());
        // A SerialBlob is copied out in full.
        assertArrayEquals(new byte[] { 1, 2, 3 }, new ValueBytes(new SerialBlob(new byte[] { 1, 2, 3 })).getBytes());
    }

    @Test
    public void clobsCopyWholeContent() throws Exception {
        String text = "hello, w\u00f6rld";
        // A non-ASCII character survives each route: a ValueClob, a ValueString built from a Clob,
        // and an NClob built from another NClob.
        assertEquals(text, new ValueClob(new SerialClob(text.toCharArray())).getString());
        assertEquals(text, new ValueString(new SerialClob(text.toCharArray())).getString());
        assertEquals(text, new NClob(new NClob(text)).getString());
    }

    @Test
    public void clobPositionsAreOneBased() throws Exception {
        // Positions count from 1 in "hello world". getSubString(7, 100) starts at w and stops at
        // the end rather than failing on the long length. position("o", 6) skips the o at 5 and
        // finds the one at 8. setString returns the 5 characters written.
        Clob clob = new Clob("hello world");
        assertEquals("hello", clob.getSubString(1, 5));
        assertEquals("world", clob.getSubString(7, 100));
        assertEquals(7, clob.position("world", 1));
        assertEquals(8, clob.position("o", 6));
        assertEquals(5, clob.setString(7, "there"));
        assertEquals("hello there", clob.getString());
        // Position 0 is refused for reading, searching and writing alike; a search that finds
        // nothing returns -1 instead.
        assertThrows(SQLException.class, () -> clob.getSubString(0, 1));
        assertThrows(SQLException.class, () -> clob.position("h", 0));
        assertThrows(SQLException.class, () -> clob.setString(0, "x"));
        assertEquals(-1, clob.position("zzz", 1));
    }

    @Test
    public void vectorFormatsAndGivesBigEndianDoubles() throws Exception {
        // The text form puts the elements in brackets with commas and no spaces; the byte form is
        // each element's eight bytes, in order.
        ValueVector vector = new ValueVector(new double[] { 1.0, 2.5 });
        assertEquals("[1.0,2.5]", vector.getString());
        assertArrayEquals(concat(ONE_POINT_ZERO, TWO_POINT_FIVE), vector.getAsBytes());
    }

    @Test
    public void encodeValueWritesTypeByteThenBigEndianValue() throws Exception {
        // Every value starts with a type byte. ValueInt(25899, 2) writes only its integer part
        // 258, as 0, 0, 1, 2, with no scale. The short -2 is widened to four bytes under the int's
        // type byte. Strings and byte arrays follow a four-byte length, which is 3 for "hé"
        // because é takes two UTF-8 bytes. The Date writes its 258 milliseconds as eight bytes,
        // and the vector writes a four-byte count before its doubles.
        EncodedDataStream stream = new EncodedDataStream();
        new ValueInt(25899, 2).encodeValue(stream);
        new ValueShort((short) -2, 0).encodeValue(stream);
        new ValueLong(-1L, 0).encodeValue(stream);
        new ValueDouble(1.0).encodeValue(stream);
        new ValueString("h\u00e9").encodeValue(stream);
        new ValueBytes(new byte[] { 7 }).encodeValue(stream);
        new ValueDate(new Date(258L)).encodeValue(stream);
        new ValueVector(new double[] { 2.5 }).encodeValue(stream);
        assertArrayEquals(concat(
                new byte[] { 5, 0, 0, 1, 2 },
                new byte[] { 5, -1, -1, -1, -2 },
                new byte[] { 6, -1, -1, -1, -1, -1, -1, -1, -1 },
                new byte[] { 8 }, ONE_POINT_ZERO,
                new byte[] { 1, 0, 0, 0, 3, 'h', (byte) 0xC3, (byte) 0xA9 },
                new byte[] { 14, 0, 0, 0, 1, 7 },
                new byte[] { 9, 0, 0, 0, 0, 0, 0, 1, 2 },
                new byte[] { 26, 0, 0, 0, 1 }, TWO_POINT_FIVE), stream.toByteArray());
    }

    @Test
    public void getAsBytesIsBigEndian() throws Exception {
        // 258 is 1*256 + 2, so the four bytes end in 1, 2. 25899 at scale 2 yields the same bytes,
        // because only the integer part is kept.
        assertArrayEquals(new byte[] { 0, 0, 1, 2 }, new ValueInt(258, 0).getAsBytes());
        assertArrayEquals(new byte[] { 0, 0, 1, 2 }, new ValueInt(25899, 2).getAsBytes());
        assertArrayEquals(new byte[] { 1, 2 }, new ValueShort((short) 258, 0).getAsBytes());
        assertArrayEquals(new byte[] { 0, 0, 0, 0, 0, 0, 1, 2 }, new ValueLong(258L, 0).getAsBytes());
        assertArrayEquals(ONE_POINT_ZERO, new ValueDouble(1.0).getAsBytes());
        assertArrayEquals(new byte[] { 'h', (byte) 0xC3, (byte) 0xA9 }, new ValueString("h\u00e9").getAsBytes());
    }
}
