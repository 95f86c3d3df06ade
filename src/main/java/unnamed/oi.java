package unnamed;

import java.util.List;

/** Home Wi-Fi config: whether the mode is on, and the SSIDs it trusts. */
public final class oi {
    public final boolean homeWifiEnabled;
    public final List<String> trustedWifiSsids;

    public oi(boolean homeWifiEnabled, List<String> trustedWifiSsids) {
        this.homeWifiEnabled = homeWifiEnabled;
        this.trustedWifiSsids = trustedWifiSsids;
    }
}
