package unnamed;

import java.util.Comparator;
import java.util.List;

import kotlin.collections.CollectionsKt;

/** Collection helpers of WifiSsidHelper, handed to the Kotlin standard library. */
public final class h3 {
    private h3() {}

    public static <T> List<T> z(Iterable<? extends T> items, Comparator<? super T> comparator) {
        return CollectionsKt.sortedWith(items, comparator);
    }

    public static <T> List<T> A(Iterable<? extends T> items, int count) {
        return CollectionsKt.take(items, count);
    }

    public static <T> List<T> B(Iterable<? extends T> items) { return CollectionsKt.toList(items); }
}
