// Stand-in for the target service SDK's utility class: the one helper the library calls.
package com.aliyun.teautil;

public class Common {

    /**
     * Returns the value as a String, and fails when it is not one.
     */
    public static String assertAsString(Object value) {
        if (value instanceof String text) {
            return text;
        }
        throw new IllegalArgumentException("not a string value: " + value);
    }
}
