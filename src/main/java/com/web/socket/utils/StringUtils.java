/*
 * isEmpty treats null and the zero-length string alike; a string of spaces is not empty.
 */
package com.web.socket.utils;

public class StringUtils {

    public static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }
}
