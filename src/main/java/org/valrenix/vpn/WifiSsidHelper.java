/*
 * Works out the SSID of the Wi-Fi network the device is on and tells the rest of the app when
 * Wi-Fi changes. ensureRegistered installs two network callbacks and a Wi-Fi broadcast receiver
 * once. Each event passes through rememberWifiInfo, which updates the shared cached SSID/BSSID and
 * a BSSID-to-SSID map, and then through notifyNetworkEvent, which calls the listener and sends a
 * deduplicated "network_changed" command. getCurrentWifiSsid and getNearbySsids register on first
 * use, then consult connectivity state, WifiManager, the caches and scan results in turn.
 * readHomeWifiConfig separately loads trusted-network settings from a JSON file and reparses only
 * when the file's path, modification time or size change.
 */
package org.valrenix.vpn;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.TransportInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import kotlin.collections.CollectionsKt;
import kotlin.io.FilesKt;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

import unnamed.HomeWifiConfig;
import unnamed.WifiEventListener;

/**
 * Robust WiFi SSID detection helper.
 *
 * Uses NetworkCallback + WifiManager + BroadcastReceiver with caching,
 * duplicate event suppression, and connection-state-aware clearing.
 */
public final class WifiSsidHelper {

    /**
     * All state is static, so this single instance is only the handle the callbacks and callers go
     * through.
     */
    public static final WifiSsidHelper INSTANCE = new WifiSsidHelper();

    /**
     * The private constructor keeps INSTANCE the only instance.
     */
    private WifiSsidHelper() {}

    // ── Event plumbing ───────────────────────────────────────────────────────
    private static volatile WifiEventListener onWifiEvent = null;
    /**
     * Set at the end of the first ensureRegistered run; later calls return early, so callbacks and
     * the receiver are installed once while the class is loaded.
     */
    private static volatile boolean registered = false;

    /**
     * Last SSID learned from a callback, broadcast or lookup; an empty string means unknown, and
     * it is reset to empty whenever Wi-Fi is found disconnected.
     */
    static volatile String cachedCallbackSsid = "";
    /**
     * Last BSSID that was not a placeholder, stored lowercase by cleanBssid.
     */
    static volatile String cachedCallbackBssid = "";

    // ── Deduplication ────────────────────────────────────────────────────────
    private static volatile String lastDispatchedSignature = "";
    /**
     * elapsedRealtime of the last dispatched command; it changes only when a command is actually
     * sent.
     */
    private static volatile long lastDispatchAtMs = 0L;

    // ── BSSID → SSID cache ───────────────────────────────────────────────────
    private static final ConcurrentHashMap<String, String> bssidToSsid = new ConcurrentHashMap<>();

    // ── Home WiFi config cache ───────────────────────────────────────────────
    private static volatile String lastWifiFilePath = "";
    /**
     * A value of -1 means no file has been parsed yet, so the first real read never matches the
     * cache check.
     */
    private static volatile long lastWifiFileMtime = -1;
    private static volatile long lastWifiFileSize = -1;

    /**
     * Returned before any file is parsed, when no file exists or when reading fails: home mode off
     * and no trusted SSIDs.
     */
    private static volatile HomeWifiConfig cachedHomeWifiConfig =
            new HomeWifiConfig(false, CollectionsKt.emptyList());

    // ── Helpers ──────────────────────────────────────────────────────────────

    private String cleanBssid(String value) {
        // Trims surrounding whitespace; a null input becomes an empty string on the next line.
        String raw = value != null ? StringsKt.trim(value).toString() : null;
        // Lowercasing with Locale.ROOT makes "AA:BB:..." and "aa:bb:..." the same map key on any
        // device locale.
        String bssid = raw != null ? raw.toLowerCase(java.util.Locale.ROOT) : "";
        if (bssid.length() == 0) return "";
        // These two addresses count as no BSSID, so they never overwrite cachedCallbackBssid or
        // key the SSID map.
        if (bssid.equals("02:00:00:00:00:00") || bssid.equals("00:00:00:00:00:00")) return "";
        return bssid;
    }

    /**
     * Runs for every callback and broadcast event, whether or not the command below is later
     * suppressed.
     */
    final void notifyNetworkEvent(final Context ctx) {
        WifiEventListener dispatch = onWifiEvent;
        // The listener is called on every event, before and regardless of deduplication.
        if (dispatch != null) dispatch.onWifiEvent();
        try {
            boolean connected = INSTANCE.isWifiConnected(ctx);
            // Signature of the current state, such as "true|Home|aa:bb:cc:dd:ee:ff".
            String sig = connected + "|" + cachedCallbackSsid + "|" + cachedCallbackBssid;
            long now = SystemClock.elapsedRealtime();
            // Example: same signature at 1000 ms and 1200 ms drops the second (200 < 350); a third
            // at 1400 ms is compared with 1000 ms, since a drop leaves the timestamp alone, and
            // 400 >= 350 sends it.
            if (sig.equals(lastDispatchedSignature) && (now - lastDispatchAtMs) < 350L) return;
            lastDispatchedSignature = sig;
            lastDispatchAtMs = now;
            // Any exception from the connectivity check or the dispatch is swallowed, so callers
            // never see it.
            TunnelStateHolder.INSTANCE.dispatchCommand("network_changed");
        } catch (Throwable ignored) {}
    }

    /** Remember WiFi info and return the resolved SSID, falling back to the BSSID cache. */
    final String rememberWifiInfo(String rawSsid, String rawBssid) {
        // Both values are normalized first, so quotes, placeholders and letter case do not reach
        // the caches.
        String ssid = INSTANCE.cleanSsid(rawSsid);
        String bssid = cleanBssid(rawBssid);
        // The BSSID is kept even when the SSID is hidden, so later lookups can still resolve it
        // through the map.
        if (bssid.length() > 0) cachedCallbackBssid = bssid;
        if (ssid.length() > 0) {
            cachedCallbackSsid = ssid;
            // The map learns a pair only when both SSID and BSSID are known.
            if (bssid.length() > 0) bssidToSsid.put(bssid, ssid);
            return ssid;
        }
        // Example: an SSID of "<unknown ssid>" with BSSID aa:bb:cc:dd:ee:ff that was earlier
        // mapped to "Home" returns "Home" and restores the cached SSID.
        if (bssid.length() > 0) {
            String mapped = bssidToSsid.get(bssid);
            if (mapped != null) {
                cachedCallbackSsid = mapped;
                return mapped;
            }
        }
        // Neither source resolved; the cached SSID is left as it was.
        return "";
    }

    // ── Public API ───────────────────────────────────────────────────────────

    public final void setOnWifiEventListener(WifiEventListener listener) {
        // Only one listener is held; a new call replaces the previous one and null stops
        // notifications.
        onWifiEvent = listener;
    }

    /** Clean a raw SSID string: strip quotes, reject placeholders. */
    public final String cleanSsid(String raw) {
        // Null, empty and whitespace-only inputs all become an empty string.
        if (raw == null || StringsKt.isBlank(raw)) return "";
        String trimmed = StringsKt.trim(raw).toString();
        // Example: "\"  Cafe \"" loses its outer quotes to give "  Cafe ", which is trimmed to
        // "Cafe"; a lone quote character is kept because the length check needs two.
        if (trimmed.length() >= 2 && trimmed.startsWith("\"") && trimmed.endsWith("\""))
            trimmed = StringsKt.trim(trimmed.substring(1, trimmed.length() - 1)).toString();
        if (trimmed.length() == 0) return "";
        // Placeholder values are rejected ignoring case, so callers see them as empty.
        if (trimmed.equalsIgnoreCase("<unknown ssid>") || trimmed.equalsIgnoreCase("0x")) return "";
        return trimmed;
    }

    /**
     * Register NetworkCallback + BroadcastReceiver.
     * Safe to call multiple times.
     */
    public final synchronized void ensureRegistered(Context ctx) {
        // Dereferencing ctx makes a null context fail at once with a NullPointerException.
        ctx.getClass();
        // Together with synchronized, this flag means concurrent first calls still register only
        // once.
        if (registered) return; // already registered
        // Callbacks keep the application context, which lives as long as the process rather than
        // the caller's context.
        final Context appCtx = ctx.getApplicationContext() != null
                ? ctx.getApplicationContext() : ctx;

        // NetworkCallback
        try {
            ConnectivityManager cm = appCtx.getSystemService(ConnectivityManager.class);
            if (cm != null) {
                // On API 31+, FLAG_INCLUDE_LOCATION_INFO asks the system to include
                // location-sensitive fields such as SSID and BSSID in the WifiInfo it delivers;
                // without it they arrive redacted.
                ConnectivityManager.NetworkCallback callback = Build.VERSION.SDK_INT >= 31
                        ? new ConnectivityManager.NetworkCallback(ConnectivityManager.NetworkCallback.FLAG_INCLUDE_LOCATION_INFO) {
                            @Override public void onAvailable(Network n) {
                                n.getClass();
                                INSTANCE.notifyNetworkEvent(appCtx);
                            }
                            @Override public void onCapabilitiesChanged(Network n, NetworkCapabilities c) {
                                n.getClass(); c.getClass();
                                // Capabilities of a VPN network are ignored so they never replace
                                // the Wi-Fi values.
                                if (c.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) return;
                                TransportInfo ti = c.getTransportInfo();
                                WifiInfo info = ti instanceof WifiInfo ? (WifiInfo)ti : null;
                                INSTANCE.rememberWifiInfo(info != null ? info.getSSID() : null, info != null ? info.getBSSID() : null);
                                INSTANCE.notifyNetworkEvent(appCtx);
                            }
                            @Override public void onLost(Network n) {
                                n.getClass();
                                // Caches are cleared only when no Wi-Fi remains connected; losing
                                // one network while Wi-Fi stays up keeps the known SSID.
                                if (!INSTANCE.isWifiConnected(appCtx)) {
                                    cachedCallbackSsid = "";
                                    cachedCallbackBssid = "";
                                }
                                INSTANCE.notifyNetworkEvent(appCtx);
                            }
                        }
                        : new ConnectivityManager.NetworkCallback() {
                            @Override public void onAvailable(Network n) {
                                n.getClass();
                                INSTANCE.notifyNetworkEvent(appCtx);
                            }
                            @Override public void onCapabilitiesChanged(Network n, NetworkCapabilities c) {
                                n.getClass(); c.getClass();
                                if (c.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) return;
                                // getTransportInfo exists only from API 29, so older releases just
                                // send the notification.
                                if (Build.VERSION.SDK_INT >= 29) {
                                    TransportInfo ti = c.getTransportInfo();
                                    WifiInfo info = ti instanceof WifiInfo ? (WifiInfo)ti : null;
                                    INSTANCE.rememberWifiInfo(info != null ? info.getSSID() : null, info != null ? info.getBSSID() : null);
                                }
                                INSTANCE.notifyNetworkEvent(appCtx);
                            }
                            @Override public void onLost(Network n) {
                                n.getClass();
                                if (!INSTANCE.isWifiConnected(appCtx)) {
                                    cachedCallbackSsid = "";
                                    cachedCallbackBssid = "";
                                }
                                INSTANCE.notifyNetworkEvent(appCtx);
                            }
                        };
                // Removing NOT_VPN from the default request lets this callback match Wi-Fi
                // networks whether or not they carry that capability.
                cm.registerNetworkCallback(
                        new NetworkRequest.Builder()
                                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                                .removeCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
                                .build(), callback);
                // Second callback watches any non-VPN internet network, such as mobile data, only
                // to send notifications; it never reads Wi-Fi details.
                cm.registerNetworkCallback(
                        new NetworkRequest.Builder()
                                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                                .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
                                .build(),
                        new ConnectivityManager.NetworkCallback() {
                            @Override public void onAvailable(Network n) {
                                n.getClass();
                                INSTANCE.notifyNetworkEvent(appCtx);
                            }
                            @Override public void onCapabilitiesChanged(Network n, NetworkCapabilities c) {
                                n.getClass(); c.getClass();
                                if (c.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) return;
                                INSTANCE.notifyNetworkEvent(appCtx);
                            }
                            @Override public void onLost(Network n) {
                                n.getClass();
                                if (!INSTANCE.isWifiConnected(appCtx)) {
                                    cachedCallbackSsid = "";
                                    cachedCallbackBssid = "";
                                }
                                INSTANCE.notifyNetworkEvent(appCtx);
                            }
                        });
            }
        } catch (Throwable ignored) {}

        // BroadcastReceiver
        try {
            IntentFilter filter = new IntentFilter();
            // Platform broadcasts for Wi-Fi network and supplicant state changes.
            filter.addAction("android.net.wifi.STATE_CHANGE");
            filter.addAction("android.net.wifi.supplicant.STATE_CHANGE");
            final BroadcastReceiver receiver = new BroadcastReceiver() {
                @Override public void onReceive(Context c, Intent intent) {
                    WifiInfo info = null;
                    // API 33+ reads the "wifiInfo" extra in its typed form. Older releases read
                    // the untyped one.
                    if (Build.VERSION.SDK_INT >= 33) {
                        if (intent != null) { info = intent.getParcelableExtra("wifiInfo", WifiInfo.class); }
                    } else {
                        info = intent != null
                                ? intent.getParcelableExtra("wifiInfo") : null;
                    }
                    // Info is remembered only when the extra is present, but a notification is
                    // sent for every broadcast.
                    if (info != null) INSTANCE.rememberWifiInfo(info.getSSID(), info.getBSSID());
                    INSTANCE.notifyNetworkEvent(appCtx);
                }
            };
            // Registration on API 33+ passes an explicit export flag; older releases take no
            // flags.
            if (Build.VERSION.SDK_INT >= 33)
                appCtx.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
            else
                appCtx.registerReceiver(receiver, filter);
        } catch (Throwable ignored) {}

        // The flag is set after both attempts even if either one threw, so a failed registration
        // is not retried.
        registered = true;
    }

    /**
     * Get current WiFi SSID, trying several sources in turn.
     * Always re-checks if WiFi is connected.
     */
    public final String getCurrentWifiSsid(Context ctx) {
        // Registration happens on first use, so callers need no separate setup step.
        ctx.getClass();
        ensureRegistered(ctx);

        // ALWAYS re-check if WiFi is connected
        boolean connected = isWifiConnected(ctx);
        // Clearing the caches here keeps a stale SSID from being returned after a disconnect.
        if (!connected) {
            cachedCallbackSsid = "";
            cachedCallbackBssid = "";
            return "";
        }

        try {
            // Starts from the cached BSSID; any source reporting a real BSSID replaces it, and
            // methods 4 and 5 use the result.
            String bssid = cachedCallbackBssid;

            // Method 1: ConnectivityManager NetworkCapabilities
            ConnectivityManager cm = ctx.getSystemService(ConnectivityManager.class);
            if (cm != null && Build.VERSION.SDK_INT >= 29) {
                Network[] networks = cm.getAllNetworks();
                networks.getClass();
                for (Network net : networks) {
                    NetworkCapabilities caps = cm.getNetworkCapabilities(net);
                    // The first non-VPN Wi-Fi network whose SSID resolves wins; the loop stops
                    // there.
                    if (caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                            && !caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                        TransportInfo ti = caps.getTransportInfo();
                        WifiInfo info = ti instanceof WifiInfo ? (WifiInfo)ti : null;
                        String foundBssid = cleanBssid(info != null ? info.getBSSID() : null);
                        if (foundBssid.length() > 0) bssid = foundBssid;
                        // rememberWifiInfo may return an SSID mapped from the BSSID even when the
                        // reported SSID is redacted.
                        String ssid = rememberWifiInfo(info != null ? info.getSSID() : null, info != null ? info.getBSSID() : null);
                        if (ssid.length() > 0) {
                            return ssid;
                        }
                    }
                }
            }

            // Method 2: WifiManager.getConnectionInfo()
            WifiManager wm = ctx.getApplicationContext().getSystemService(WifiManager.class);
            WifiInfo wi = null;
            if (wm != null) {
                // A failure here leaves wi null, so the BSSID and SSID below resolve to empty.
                try { wi = wm.getConnectionInfo(); } catch (Throwable ignored) {}
            }
            String foundBssid = cleanBssid(wi != null ? wi.getBSSID() : null);
            if (foundBssid.length() > 0) bssid = foundBssid;
            String ssid = rememberWifiInfo(wi != null ? wi.getSSID() : null, wi != null ? wi.getBSSID() : null);
            if (ssid.length() > 0) return ssid;

            // Method 3: cached callback value
            if (cachedCallbackSsid.length() > 0) return cachedCallbackSsid;

            // Method 4: BSSID → SSID cache
            if (bssid.length() > 0) {
                String mapped = bssidToSsid.get(bssid);
                if (mapped != null) return mapped;
            }

            // Method 5: WifiManager scan results
            if (wm != null && hasLocationPermission(ctx)) {
                List<ScanResult> results = null;
                try { results = wm.getScanResults(); } catch (Throwable ignored) {}
                Iterable<ScanResult> scanList = results != null ? results : CollectionsKt.emptyList();
                for (ScanResult sr : scanList) {
                    String c = INSTANCE.cleanSsid(sr.SSID);
                    String b = cleanBssid(sr.BSSID);
                    if (c.length() > 0 && b.length() > 0) bssidToSsid.put(b, c);
                }
                if (bssid.length() > 0) {
                    String mapped = bssidToSsid.get(bssid);
                    if (mapped != null) {
                        cachedCallbackSsid = mapped;
                        return mapped;
                    }
                }
            }

            return "";
        } catch (Throwable e) {
            // Any unexpected error returns whatever SSID is cached, which may be empty.
            return cachedCallbackSsid;
        }
    }

    /** Get nearby SSIDs sorted by signal strength. */
    public final List<String> getNearbySsids(Context ctx) {
        ctx.getClass();
        ensureRegistered(ctx);
        // LinkedHashSet keeps insertion order and drops repeats, so the current SSID stays first
        // and appears once.
        LinkedHashSet<String> out = new LinkedHashSet<>();

        String currentSsid = getCurrentWifiSsid(ctx);
        if (currentSsid.length() > 0) out.add(currentSsid);

        // Without a location permission the list holds at most the current SSID.
        if (!hasLocationPermission(ctx)) return CollectionsKt.toList(out);

        try {
            WifiManager wm = ctx.getApplicationContext().getSystemService(WifiManager.class);
            List<ScanResult> results = null;
            if (wm != null) {
                try { results = wm.getScanResults(); } catch (Throwable ignored) {}
            }
            Iterable<ScanResult> scanList = results != null ? results : CollectionsKt.emptyList();

            // sort by signal level descending
            List<ScanResult> sortedList = CollectionsKt.sortedWith(scanList, new Comparator<ScanResult>() {
                @Override
                public int compare(ScanResult a, ScanResult b) {
                    // Comparing b to a sorts descending; level is in dBm, so -40 comes before -70.
                    return Integer.valueOf(b.level).compareTo(a.level);
                }
            });

            for (ScanResult sr : sortedList) {
                String cleaned = INSTANCE.cleanSsid(sr.SSID);
                String bssid = cleanBssid(sr.BSSID);
                if (cleaned.length() > 0) {
                    out.add(cleaned);
                    if (bssid.length() > 0) bssidToSsid.put(bssid, cleaned);
                }
            }
        } catch (Throwable ignored) {}

        // At most 20 names are returned, with the current SSID counted among them.
        return CollectionsKt.take(out, 20);
    }

    /** Check if ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION is granted. */
    public final boolean hasLocationPermission(Context ctx) {
        ctx.getClass();
        boolean fine = ctx.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
        boolean coarse = ctx.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
        // Either permission is enough.
        return fine || coarse;
    }

    /** Check if Location Services are enabled. */
    public final boolean isLocationEnabled(Context ctx) {
        ctx.getClass();
        // Any failure reports location as enabled.
        try {
            LocationManager lm = ctx.getSystemService(LocationManager.class);
            // API 28+ asks LocationManager; older releases read the LOCATION_MODE setting, where
            // any mode other than off counts as enabled.
            if (Build.VERSION.SDK_INT >= 28 && lm != null) return lm.isLocationEnabled();
            int mode = Settings.Secure.getInt(ctx.getContentResolver(),
                    Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF);
            return mode != Settings.Secure.LOCATION_MODE_OFF;
        } catch (Throwable e) { return true; }
    }

    /** Check if Wi-Fi transport is connected (non-VPN, with internet). */
    public final boolean isWifiConnected(Context ctx) {
        ctx.getClass();
        try {
            ConnectivityManager cm = ctx.getSystemService(ConnectivityManager.class);
            if (cm == null) return false;

            // The active network decides first; the scan of all networks below is only a fallback.
            Network active = cm.getActiveNetwork();
            if (active != null) {
                NetworkCapabilities caps = cm.getNetworkCapabilities(active);
                if (caps != null) {
                    // With a VPN active the answer comes from the networks underneath it.
                    if (caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                        // VPN is active — skip it and check underlying networks
                    } else {
                        // An active non-VPN network returns here without the INTERNET check; for
                        // example, active cellular gives false without scanning other networks.
                        return caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
                    }
                }
            }

            // Reached when there is no active network, its capabilities are null or it is a VPN;
            // here INTERNET is also required.
            Network[] networks = cm.getAllNetworks();
            networks.getClass();
            for (Network net : networks) {
                NetworkCapabilities caps = cm.getNetworkCapabilities(net);
                if (caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                        && !caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
                        && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET))
                    return true;
            }
        } catch (Throwable ignored) {}
        // Any error counts as not connected.
        return false;
    }

    /**
     * Check if a connected SSID matches any of the trusted SSIDs.
     */
    public final boolean matchesTrustedWifi(String connectedSsid, Collection<String> trustedSsids) {
        connectedSsid.getClass();
        trustedSsids.getClass();
        // Only the connected SSID is fully cleaned; trusted entries are just trimmed and compared
        // ignoring case, so "\"Home\"" matches " home ".
        String connected = cleanSsid(connectedSsid);
        if (connected.length() == 0 || trustedSsids.isEmpty()) return false;
        for (String trusted : trustedSsids) {
            String t = StringsKt.trim(trusted).toString();
            if (t.equalsIgnoreCase(connected)) return true;
        }
        return false;
    }

    /**
     * Read home WiFi config from the module data directory JSON file.
     * Caches the result and skips re-parsing if the file hasn't changed.
     *
     * @param dataDir Module data directory containing tachyon-wifi.json
     * @return HomeWifiConfig with homeWifiEnabled and trustedWifiSsids
     */
    public final HomeWifiConfig readHomeWifiConfig(File dataDir) {
        dataDir.getClass();
        // The wifi JSON file is preferred; the settings JSON file in the same directory is the
        // fallback.
        File jsonFile = new File(dataDir, "tachyon-wifi.json");
        if (!jsonFile.exists()) {
            // Try tachyon-settings.json as fallback
            jsonFile = new File(dataDir, "tachyon-settings.json");
        }
        // With neither file present the last parsed config is kept, so deleting the file does not
        // reset it.
        if (!jsonFile.exists()) return cachedHomeWifiConfig;

        String path = jsonFile.getAbsolutePath();
        long mtime = jsonFile.lastModified();
        long size = jsonFile.length();

        // mtime must be positive because File.lastModified returns 0 when it cannot tell, and such
        // a file is reparsed on every call.
        if (Objects.equals(path, lastWifiFilePath) && mtime == lastWifiFileMtime
                && size == lastWifiFileSize && mtime > 0)
            return cachedHomeWifiConfig;

        try {
            String content = FilesKt.readText(jsonFile, Charsets.UTF_8);
            // Blank content keeps the previous config without updating the cache keys, so the file
            // is read again next time.
            if (StringsKt.isBlank(content)) return cachedHomeWifiConfig;
            JSONObject json = new JSONObject(content);
            boolean enabled = json.optBoolean("homeWifiMode", false);
            JSONArray arr = json.optJSONArray("trustedWifiSsids");
            ArrayList<String> ssids = new ArrayList<>();
            if (arr != null) {
                for (int i = 0, n = arr.length(); i < n; i++) {
                    // optString gives an empty string for a null entry; entries that clean to
                    // empty are dropped.
                    String ssid = cleanSsid(arr.optString(i));
                    if (ssid.length() > 0) ssids.add(ssid);
                }
            }
            // Cache keys are updated only after a successful parse; a parse error returns the
            // previous config and retries on the next call.
            cachedHomeWifiConfig = new HomeWifiConfig(enabled, ssids);
            lastWifiFilePath = path;
            lastWifiFileMtime = mtime;
            lastWifiFileSize = size;
            return cachedHomeWifiConfig;
        } catch (Throwable e) {
            return cachedHomeWifiConfig;
        }
    }
}
