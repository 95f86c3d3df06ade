package unnamed;

import java.util.List;

/** Home Wi-Fi config: whether the mode is on, and the SSIDs it trusts. */
public final class HomeWifiConfig {
    public final boolean homeWifiEnabled;
    public final List<String> trustedWifiSsids;

    public HomeWifiConfig(boolean homeWifiEnabled, List<String> trustedWifiSsids) {
        this.homeWifiEnabled = homeWifiEnabled;
        this.trustedWifiSsids = trustedWifiSsids;
    }
}
