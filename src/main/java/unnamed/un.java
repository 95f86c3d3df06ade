package unnamed;

import kotlin.text.StringsKt;

/** String helpers of WifiSsidHelper, handed to the Kotlin standard library. */
public final class un {
    private un() {}

    public static CharSequence J(CharSequence value) { return StringsKt.trim(value); }

    public static boolean G(CharSequence value) { return StringsKt.isBlank(value); }

    public static boolean E(String a, String b) { return StringsKt.equals(a, b, true); }
}
