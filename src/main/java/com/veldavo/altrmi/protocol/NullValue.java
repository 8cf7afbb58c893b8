package com.veldavo.altrmi.protocol;

/**
 * Marks a null of a given type; getType() is the wire code for the null range.
 */
public class NullValue {

    /** This stores the type of value (with the NULL_MODIFIER added) */
    private byte type;

    /** Can be created only using the type of class */
    public NullValue(byte type) {
        // For example, INT (3) becomes 103 and STRING (0) becomes 100.
        this.type = (byte) (type + Types.NULL_MODIFIER);
    }

    /** Get the type used to store the value */
    public byte getType() {
        return type;
    }

}
