package unnamed;

import java.util.List;

import kotlin.collections.CollectionsKt;

/** The shared empty list. */
public final class i7 {
    private i7() {}

    @SuppressWarnings("rawtypes")
    public static final List c = CollectionsKt.emptyList();
}
