package unnamed;

public final class StringUtil {
    private StringUtil() {}

    public static String replace(String value, String target, String replacement) {
        return value.replace(target, replacement);
    }
}
