/*
 * Small string helpers: concatenation, a StringBuilder seeded with text, and a fine-level log line
 * made of tag plus message.
 */
package app.text;

import java.util.logging.Logger;

public class StringUtils{

    /**
     * Chosen over the String overload when the right side is not a String; a null right side is
     * appended as the text null.
     */
    public static String concat(String left, Object right) {
        return left + right;
    }

    public static StringBuilder newBuilder(String init) {
        return new StringBuilder().append(init);
    }

    public static void logFine(String tag, Object message, Logger logger) {
        logger.fine(tag + message);
    }

    public static StringBuilder concatBuilder(String a, String b) {
        return new StringBuilder().append(a).append(b);
    }

    public static String concat(String a, String b) {
        return a + b;
    }
}
