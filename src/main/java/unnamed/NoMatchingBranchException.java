package unnamed;

/** Thrown where a switch meets a value that none of its branches handles. */
public final class NoMatchingBranchException extends RuntimeException {
    public NoMatchingBranchException() {}
}
