package unnamed;

import android.content.Intent;
import android.net.wifi.WifiInfo;

/** Reads the "wifiInfo" extra in its API 33 typed form. */
public final class fa {
    private fa() {}

    public static WifiInfo m(Intent intent) { return intent.getParcelableExtra("wifiInfo", WifiInfo.class); }
}
