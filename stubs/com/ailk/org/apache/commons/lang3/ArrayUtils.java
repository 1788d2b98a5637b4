package com.ailk.org.apache.commons.lang3;

/**
 * Stand-in for the maker's repackaged commons-lang3: hands on to commons-lang3's ArrayUtils.
 */
public class ArrayUtils {

    private ArrayUtils() {

    }

    public static boolean isEmpty(byte[] array) {
        return org.apache.commons.lang3.ArrayUtils.isEmpty(array);
    }
}
