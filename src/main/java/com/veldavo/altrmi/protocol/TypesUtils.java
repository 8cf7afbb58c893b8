package com.veldavo.altrmi.protocol;

import java.lang.reflect.Array;

/**
 * Maps the codes of Types to Java classes and back.
 */
public class TypesUtils implements Types {

    /** The classes of the element codes, indexed by code */
    private static final Class[] CLASSES = { String.class, byte.class, short.class, int.class, float.class,
            long.class, double.class, boolean.class, char.class };

    /** The wrappers of the element codes, indexed by code */
    private static final Class[] WRAPPERS = { String.class, Byte.class, Short.class, Integer.class, Float.class,
            Long.class, Double.class, Boolean.class, Character.class };

    /**
     * Returns the class read for a code: String or a primitive class for an element code, the
     * array class (int[], String[], ...) for an array code.
     */
    public static Class getClass(byte type) {
        if (type >= 0 && type <= MAX) {
            return CLASSES[type];
        } else if (type >= ARRAY_MODIFIER && type <= ARRAY_MODIFIER + MAX) {
            return Array.newInstance(CLASSES[type - ARRAY_MODIFIER], 0).getClass();
        }
        throw new IllegalArgumentException("Unsupported type: " + type);
    }

    /**
     * Returns the element code of a class: String, a primitive class or its wrapper. An array
     * class gives the code of its element. Any other class is refused.
     */
    public static byte getType(Class c) {
        if (c.isArray()) {
            c = c.getComponentType();
        }
        for (byte i = 0; i <= MAX; i++) {
            if (CLASSES[i] == c || WRAPPERS[i] == c) {
                return i;
            }
        }
        throw new IllegalArgumentException("Unsupported class: " + c.getName());
    }

}
