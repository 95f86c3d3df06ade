package unnamed;

/** The Throwable of a call that threw, standing in for its result. */
public final class yk {
    public final Throwable exception;

    public yk(Throwable exception) { this.exception = exception; }
}
