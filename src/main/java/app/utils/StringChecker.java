/*
 * Treats null and zero-length text alike as empty; whitespace alone is not empty.
 */
package app.utils;

public class StringChecker {

    public static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }
}
