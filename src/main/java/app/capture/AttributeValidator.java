package app.capture;

/**
 * Checks and shortens user attribute names and values.
 */
public class AttributeValidator {

    public static boolean isValid(String text) {
        return text != null && !text.trim().isEmpty();
    }

    public static String truncate(String text, int max) {
        return text.length() > max ? text.substring(0, max) : text;
    }
}
