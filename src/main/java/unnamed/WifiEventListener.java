package unnamed;

/** Listener told of every Wi-Fi event. */
public interface WifiEventListener {
    void onWifiEvent();
}
