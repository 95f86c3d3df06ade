package unnamed;

/** Listener told of every Wi-Fi event. */
public interface hc {
    void a();
}
