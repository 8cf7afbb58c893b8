/*
 * Byte codes that tag each value on the wire: a base code names a Java type, plus ARRAY_MODIFIER
 * for an array or NULL_MODIFIER for a typed null.
 */
package com.veldavo.altrmi.protocol;

public interface Types {

    /** The following values identifies the Java classes in the protocol */
    public static final byte STRING = 0;
    public static final byte BYTE = 1;
    public static final byte SHORT = 2;
    public static final byte INT = 3;
    public static final byte FLOAT = 4;
    public static final byte LONG = 5;
    public static final byte DOUBLE = 6;
    public static final byte BOOLEAN = 7;
    public static final byte CHAR = 8;
    public static final byte MAX = 8;
    /**
     * With MAX at 8, array codes span 50 to 58 (an int array is 53) and null codes span 100 to
     * 108.
     */
    public static final byte ARRAY_MODIFIER = 50;
    public static final byte NULL_MODIFIER = 100;
    public static final byte ERROR = -10;
    public static final byte UNKNOWN = -1;
}
