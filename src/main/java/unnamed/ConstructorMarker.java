package unnamed;

/** Marks a synthetic constructor apart from the class's own. */
public final class ConstructorMarker {
    private ConstructorMarker() {}
}
