/*
 * Round-trips values through AltRmiBuffer and AltRmiInputStream in memory, with no server
 * involved. The two read helpers turn either a buffer or a raw byte array into a stream, so tests
 * can check written output as well as hand-built input. The tests cover each class in TypesUtils'
 * table, arrays, nulls, refused classes, error frames, the last-object queries, and streams that
 * end early or hold impossible lengths.
 */
package com.veldavo.altrmi.protocol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.rmi.RemoteException;
import java.util.Arrays;

import org.junit.Test;

public class AltRmiProtocolTest {

    private static AltRmiInputStream read(AltRmiBuffer buf) {
        // close must come first, because getBytes returns only what a closed buffer captured.
        buf.close();
        return new AltRmiInputStream(new ByteArrayInputStream(buf.getBytes()));
    }

    private static AltRmiInputStream read(byte[] bytes) {
        return new AltRmiInputStream(new ByteArrayInputStream(bytes));
    }

    @Test
    public void valuesWrittenAreReadBack() throws IOException {
        // Listed in the order of TypesUtils' class table, so the type read for values[i] is
        // expected to be i; the numbers cover sign and width, for example -5000000000 needs all
        // eight bytes of a long.
        Object[] values = { "h\u00e9llo", new Byte((byte) -7), new Short((short) -300), new Integer(-70000),
                new Float(1.5f), new Long(-5000000000L), new Double(-2.25), Boolean.TRUE, new Character('\u20ac') };
        AltRmiBuffer buf = new AltRmiBuffer();
        buf.writeString("class");
        buf.writeInt(42);
        for (int i = 0; i < values.length; i++) {
            buf.writeObject(values[i]);
        }
        buf.writeObject(new int[] { 1, -2, 300000 });
        buf.writeObject(new String[] { "a", "" });
        // A NullValue writes only its code, here the INT code, and is expected to read back as
        // null.
        buf.writeObject(new NullValue(Types.INT));
        AltRmiInputStream in = read(buf);

        assertEquals("class", in.readObject());
        assertEquals(new Integer(42), in.readObject());
        for (int i = 0; i < values.length; i++) {
            assertEquals(values[i], in.readObject());
            assertEquals(i, in.getLastObjectType());
        }
        assertArrayEquals(new int[] { 1, -2, 300000 }, (int[]) in.readObject());
        assertEquals(int[].class, in.getLastObjectClass());
        assertArrayEquals(new String[] { "a", "" }, (String[]) in.readObject());
        assertNull(in.readObject());
    }

    @Test
    public void unsupportedValueIsRefusedBeforeAnythingIsWritten() throws IOException {
        AltRmiBuffer buf = new AltRmiBuffer();
        // Object is not in the type table, Integer[] has a non-primitive element and int[][] has
        // an int[] element, so each throws before a byte is written.
        Object[] refused = { new Object(), new Integer[] { 1 }, new int[][] { { 1 } } };
        for (int i = 0; i < refused.length; i++) {
            try {
                buf.writeObject(refused[i]);
                fail("accepted " + refused[i]);
            } catch (IllegalArgumentException expected) {
            }
        }
        // Because the refusals left the buffer empty, this error frame is the first thing read and
        // must surface as a RemoteException.
        buf.writeError("boom");
        try {
            read(buf).readObject();
            fail();
        } catch (RemoteException e) {
            assertEquals("boom", e.getMessage());
        }
    }

    @Test
    public void lastObjectInfoIsAUsageErrorBeforeARead() throws IOException {
        // A one-byte stream holding a null INT code; no read has happened yet, so both queries are
        // expected to throw.
        AltRmiInputStream in = read(new byte[] { Types.NULL_MODIFIER + Types.INT });
        try {
            in.getLastObjectType();
            fail();
        } catch (IOException expected) {
        }
        try {
            in.getLastObjectClass();
            fail();
        } catch (IOException expected) {
        }
        assertNull(in.readObject());
        // Even though the value read is null, the stream is expected to report the element class
        // of the null code.
        assertEquals(int.class, in.getLastObjectClass());
    }

    @Test
    public void truncatedOrMalformedStreamsAreRejected() throws IOException {
        AltRmiBuffer buf = new AltRmiBuffer();
        buf.writeString("truncated");
        buf.close();
        byte[] whole = buf.getBytes();
        // The empty stream, the 14-byte string frame (one type byte, four length bytes, nine
        // characters) less its last byte, and a LONG code with two of its eight bytes.
        byte[][] truncated = { {}, Arrays.copyOf(whole, whole.length - 1), { Types.LONG, 0, 0 } };
        for (int i = 0; i < truncated.length; i++) {
            try {
                read(truncated[i]).readObject();
                fail("read truncated stream " + i);
            } catch (EOFException expected) {
            }
        }
        // Read high byte first, -1,-1,-1,-2 gives a string length of -2 and -1,-1,-1,-1 an array
        // length of -1; these and the lone code 42 must fail with an IOException that is not an
        // EOFException.
        byte[][] malformed = { { Types.STRING, -1, -1, -1, -2 }, { Types.ARRAY_MODIFIER + Types.INT, -1, -1, -1, -1 },
                { 42 } };
        for (int i = 0; i < malformed.length; i++) {
            try {
                read(malformed[i]).readObject();
                fail("read malformed stream " + i);
            } catch (EOFException e) {
                fail("malformed stream " + i + " read as truncated");
            } catch (IOException expected) {
            }
        }
    }

}
