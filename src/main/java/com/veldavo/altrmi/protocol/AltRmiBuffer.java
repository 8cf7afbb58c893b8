package com.veldavo.altrmi.protocol;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Array;

/**
 * Writes values in the format that AltRmiInputStream reads: a one-byte type code from Types,
 * then the payload for that type. Numbers are written big-endian, as DataOutput writes them.
 */
public class AltRmiBuffer implements Types {

    private ByteArrayOutputStream out = new ByteArrayOutputStream();
    private byte[] bytes;

    /** Writes a STRING value */
    public void writeString(String s) {
        writeObject(s);
    }

    /** Writes an INT value */
    public void writeInt(int i) {
        writeObject(new Integer(i));
    }

    /**
     * Writes a String, a primitive wrapper, an array of String or of a primitive type, or the
     * code of a NullValue. A value of any other class is refused before anything is written.
     */
    public void writeObject(Object value) {
        if (value instanceof NullValue) {
            out.write(((NullValue) value).getType());
        } else if (value.getClass().isArray()) {
            Class element = value.getClass().getComponentType();
            if (!element.isPrimitive() && element != String.class) {
                throw new IllegalArgumentException("Unsupported class: " + value.getClass().getName());
            }
            byte type = TypesUtils.getType(element);
            int len = Array.getLength(value);
            out.write(ARRAY_MODIFIER + type);
            writeNumber(len, 4);
            // Elements have no type byte of their own.
            for (int i = 0; i < len; i++) {
                writeValue(type, Array.get(value, i));
            }
        } else {
            byte type = TypesUtils.getType(value.getClass());
            out.write(type);
            writeValue(type, value);
        }
    }

    /** Writes an ERROR frame carrying the message */
    public void writeError(String msg) {
        out.write(ERROR);
        writeBytes(String.valueOf(msg).getBytes());
    }

    /** Finishes the buffer: getBytes returns what was written up to here. */
    public void close() {
        bytes = out.toByteArray();
    }

    /** Returns the bytes of the closed buffer */
    public byte[] getBytes() {
        return bytes;
    }

    private void writeValue(byte type, Object val) {
        if (type == STRING) {
            writeBytes(((String) val).getBytes());
        } else if (type == BYTE) {
            out.write(((Byte) val).byteValue());
        } else if (type == SHORT) {
            writeNumber(((Short) val).shortValue(), 2);
        } else if (type == INT) {
            writeNumber(((Integer) val).intValue(), 4);
        } else if (type == FLOAT) {
            writeNumber(Float.floatToIntBits(((Float) val).floatValue()), 4);
        } else if (type == LONG) {
            writeNumber(((Long) val).longValue(), 8);
        } else if (type == DOUBLE) {
            writeNumber(Double.doubleToLongBits(((Double) val).doubleValue()), 8);
        } else if (type == BOOLEAN) {
            out.write(((Boolean) val).booleanValue() ? 1 : 0);
        } else if (type == CHAR) {
            writeNumber(((Character) val).charValue(), 2);
        }
    }

    /** A four-byte length, then the bytes */
    private void writeBytes(byte[] b) {
        writeNumber(b.length, 4);
        out.write(b, 0, b.length);
    }

    /** The lowest size bytes of the value, high byte first */
    private void writeNumber(long value, int size) {
        for (int i = size - 1; i >= 0; i--) {
            out.write((int) (value >>> (8 * i)));
        }
    }

}
