package com.veldavo.altrmi.protocol;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads values framed by a one-byte type code from Types, then the payload for that type.
 */
public class AltRmiInputStream extends FilterInputStream implements Types {

    private byte lastObjectType = UNKNOWN;
    private Class lastObjectClass;

    public AltRmiInputStream(InputStream in) {
        super(new DataInputStream(in));
    }

    /**
     * Returns the type of last object read.
     */
    public byte getLastObjectType() throws IOException {
        // Stays UNKNOWN until the first value has been read.
        if (lastObjectType == UNKNOWN) {
            throw new IOException("Usage error... call readObject before this method.");
        } else {
            return lastObjectType;
        }
    }

    /**
     * Returns the class of last object read.
     */
    public Class getLastObjectClass() throws IOException {
        if (lastObjectType == UNKNOWN) {
            throw new IOException("Usage error... call readObject before this method.");
        } else {
            return lastObjectClass;
        }
    }

    /**
     * Returns the next value in the stream. Returns null for a null value and
     * throws an EOFException if it reaches the end of the stream.
     */
    public Object readObject() throws IOException, RemoteException {
        // Top-level values record their type, so getLastObjectType and getLastObjectClass work
        // after this call.
        return readObject(true, UNKNOWN);
    }

    /**
     * Reads a four-byte length, then that many bytes. A negative length is rejected.
     */
    protected byte[] readBytes(DataInputStream in) throws IOException {
        int len = in.readInt();
        if (len < 0) {
            throw new IOException("Invalid length: " + len);
        }
        // The buffer is capped at 8192 bytes, so a large declared length grows only as data
        // arrives. For example, len 20000 is read in passes of at most 8192 bytes.
        int chunkSize = Math.min(len, 8192);
        ByteArrayOutputStream out = new ByteArrayOutputStream(chunkSize);
        byte[] chunk = new byte[chunkSize];
        int remaining = len;
        while (remaining > 0) {
            // read may return fewer bytes than asked; the loop continues until the declared length
            // has been read.
            int n = in.read(chunk, 0, Math.min(remaining, chunk.length));
            if (n == -1) {
                throw new EOFException();
            }
            out.write(chunk, 0, n);
            remaining -= n;
        }
        return out.toByteArray();
    }

    /**
     * params: boolean storeTypeInfo -> true if should store type information
     * (usually, in arrays, the type information is not needed); byte type ->
     * the type to read, or UNKNOWN to read it from the stream; the array
     * modifier is included (so type can be integer, and type can be 53
     * (INT+ARRAY_MODIFIER))
     */
    private Object readObject(boolean storeTypeInfo, byte type) throws IOException, RemoteException {
        int b;
        Object ret = null;
        DataInputStream in = (DataInputStream) this.in;
        if (type == UNKNOWN) {
            type = (byte) read();
            if (type == -1) {
                throw new EOFException();
            }
        }
        if (type == STRING) {
            ret = new String(readBytes(in));
        } else if (type == BYTE) {
            b = this.read();
            if (b == -1) {
                throw new EOFException();
            }
            ret = new Byte((byte) b);
        } else if (type == SHORT) {
            ret = new Short(in.readShort());
        } else if (type == INT) {
            ret = new Integer(in.readInt());
        } else if (type == FLOAT) {
            ret = new Float(in.readFloat());
        } else if (type == LONG) {
            ret = new Long(in.readLong());
        } else if (type == DOUBLE) {
            ret = new Double(in.readDouble());
        } else if (type == BOOLEAN) {
            b = read();
            if (b == -1) {
                throw new EOFException();
            }
            ret = b == 0 ? Boolean.FALSE : Boolean.TRUE;
        } else if (type == CHAR) {
            ret = new Character(in.readChar());
        } else if (type >= ARRAY_MODIFIER && type <= ARRAY_MODIFIER + MAX) {
            ret = readArray(in, (byte) (type - ARRAY_MODIFIER));
        } else if (type >= NULL_MODIFIER && type <= NULL_MODIFIER + MAX) {
            // A null records the type it was sent with, so it still matches a method's signature.
            type = (byte) (type - NULL_MODIFIER);
        } else if (type == ERROR) {
            // An ERROR frame from the peer becomes a RemoteException carrying its message.
            throw new RemoteException(new String(readBytes(in)));
        } else {
            throw new IOException("Unsupported type: " + type);
        }
        if (storeTypeInfo) {
            lastObjectType = type;
            lastObjectClass = TypesUtils.getClass(type);
        }
        return ret;
    }

    /**
     * Elements have no type byte of their own. Each is read with the array's element type and does
     * not touch the last-type fields.
     */
    private Object readArray(DataInputStream in, byte type) throws IOException, RemoteException {
        int len = in.readInt();
        if (len < 0) {
            throw new IOException("Invalid array length: " + len);
        }
        // Values are read into a list first and then copied into a typed array of exactly len
        // elements.
        List values = new ArrayList();
        for (int i = 0; i < len; i++) {
            values.add(readObject(false, type));
        }
        Object ret = Array.newInstance(TypesUtils.getClass(type), len);
        Object val;
        for (int i = 0; i < len; i++) {
            val = values.get(i);
            if (type == STRING) {
                Array.set(ret, i, val);
            } else if (type == BYTE) {
                Array.setByte(ret, i, ((Byte) val).byteValue());
            } else if (type == SHORT) {
                Array.setShort(ret, i, ((Short) val).shortValue());
            } else if (type == INT) {
                Array.setInt(ret, i, ((Integer) val).intValue());
            } else if (type == FLOAT) {
                Array.setFloat(ret, i, ((Float) val).floatValue());
            } else if (type == LONG) {
                Array.setLong(ret, i, ((Long) val).longValue());
            } else if (type == DOUBLE) {
                Array.setDouble(ret, i, ((Double) val).doubleValue());
            } else if (type == BOOLEAN) {
                Array.setBoolean(ret, i, ((Boolean) val).booleanValue());
            } else if (type == CHAR) {
                Array.setChar(ret, i, ((Character) val).charValue());
            }
        }
        return ret;
    }

}
