/*
 * Robolectric tests of the WifiSsidHelper singleton. They cover the SSID it caches from network
 * callbacks and how it throttles network events, plus SSID cleaning and trusted-network matching.
 * They also cover reading the home Wi-Fi config files, and the fallback from connection info to
 * scan results that depends on location permission. helper and the static cachedCallbackSsid carry
 * over between tests, so setUp resets the app state before each one. The shadow
 * ConnectivityManager and WifiManager hold faked capabilities, connection info and scan results,
 * and the helper reads these back.
 */
package org.valrenix.vpn

import android.Manifest
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager

import java.time.Duration

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowScanResult
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowWifiInfo

@RunWith(RobolectricTestRunner::class)
class WifiSsidHelperTest {
    private val app = RuntimeEnvironment.getApplication()
    private val cm = app.getSystemService(ConnectivityManager::class.java)!!
    private val wm = app.getSystemService(WifiManager::class.java)!!
    private val helper = WifiSsidHelper.INSTANCE

    @Before
    fun setUp() = resetAppState()

    /**
     * The BSSID lets a later test link the connection to the scan result that shares it.
     */
    private fun wifiInfo(ssid: String, bssid: String): WifiInfo = ShadowWifiInfo.newInstance().also {
        shadowOf(it).setSSID(ssid)
        shadowOf(it).setBSSID(bssid)
    }

    /**
     * When info is given it becomes the transport info, which is how a network callback receives
     * the SSID.
     */
    private fun caps(transport: Int, info: WifiInfo? = null): NetworkCapabilities =
        ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addTransportType(transport)
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            if (info != null) shadowOf(it).setTransportInfo(info)
        }

    @Test
    fun callbacksGiveTheCurrentSsidAndNetworkEventsAreSentOnWithoutRepeats() {
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps(NetworkCapabilities.TRANSPORT_WIFI))
        val commands = CommandRecorder().also { TunnelStateHolder.addCommandListener(it) }.commands
        var events = 0
        helper.setOnWifiEventListener { events++ }
        // The test goes through every callback that gets registered, so it does not depend on how
        // many there are.
        helper.ensureRegistered(app)
        val callbacks = shadowOf(cm).networkCallbacks
        val seen = caps(NetworkCapabilities.TRANSPORT_WIFI, wifiInfo("Cafe", "AA:BB:CC:00:00:01"))
        callbacks.forEach { it.onCapabilitiesChanged(cm.activeNetwork!!, seen) }

        // The SSID is taken from the WifiInfo delivered in the callback.
        assertEquals("Cafe", helper.getCurrentWifiSsid(app))
        // The Wi-Fi event listener fires once for each callback invocation and is not throttled.
        assertEquals(callbacks.size, events)
        assertTrue(commands.isNotEmpty())
        commands.clear()
        // The same capabilities sent again at once produce no command, so immediate repeats are
        // suppressed.
        callbacks.forEach { it.onCapabilitiesChanged(cm.activeNetwork!!, seen) }
        assertEquals(emptyList<String>(), commands)
        // After 400 ms of fake clock time the same capabilities produce exactly one
        // "network_changed", even though every callback receives them.
        ShadowSystemClock.advanceBy(Duration.ofMillis(400))
        callbacks.forEach { it.onCapabilitiesChanged(cm.activeNetwork!!, seen) }
        assertEquals(listOf("network_changed"), commands)
    }

    @Test
    fun ssidCleaningTrustedMatchAndHomeConfigFiles() {
        assertEquals("Home", helper.cleanSsid("  \"Home\" "))
        // "<unknown ssid>", "0X", an empty quoted string and blank text all clean to "".
        for (placeholder in listOf("<unknown ssid>", "0X", "\"\"", "  ")) assertEquals("", helper.cleanSsid(placeholder))
        // Matching ignores case, surrounding quotes and whitespace on both sides.
        assertTrue(helper.matchesTrustedWifi("\"home\"", listOf("Office", " HOME ")))
        // A placeholder SSID never matches, even if it appears in the trusted list.
        assertFalse(helper.matchesTrustedWifi("<unknown ssid>", listOf("<unknown ssid>")))
        assertFalse(helper.matchesTrustedWifi("Home", emptyList()))

        val dir = app.filesDir
        // Empty and placeholder entries are removed from the trusted list.
        dir.writeJson("tachyon-settings.json", """{"homeWifiMode":true,"trustedWifiSsids":["Office","","<unknown ssid>"]}""")
        helper.readHomeWifiConfig(dir).let {
            assertTrue(it.homeWifiEnabled)
            assertEquals(listOf("Office"), it.trustedWifiSsids)
        }
        // When tachyon-wifi.json exists its values win over tachyon-settings.json. The missing
        // homeWifiMode reads as false, and the quoted SSID is cleaned.
        dir.writeJson("tachyon-wifi.json", """{"trustedWifiSsids":["\"Home\""]}""")
        helper.readHomeWifiConfig(dir).let {
            assertFalse(it.homeWifiEnabled)
            assertEquals(listOf("Home"), it.trustedWifiSsids)
        }
        // With a blank tachyon-wifi.json the test still expects ["Home"], not the settings file's
        // ["Office"].
        dir.writeJson("tachyon-wifi.json", "   ")
        assertEquals(listOf("Home"), helper.readHomeWifiConfig(dir).trustedWifiSsids)
    }

    @Test
    fun ssidFallbacksScansNearbyListPermissionLocationAndWifiState() {
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps(NetworkCapabilities.TRANSPORT_CELLULAR))
        // Setting a stale cached SSID checks that a cellular default network clears it.
        WifiSsidHelper.cachedCallbackSsid = "Stale"
        assertFalse(helper.isWifiConnected(app))
        assertEquals("", helper.getCurrentWifiSsid(app))
        assertEquals("", WifiSsidHelper.cachedCallbackSsid)

        val wifi = ShadowNetwork.newInstance(7)
        shadowOf(cm).addNetwork(
            wifi,
            ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED,
            ),
        )
        // The default network is a VPN, but the separate Wi-Fi network 7 still counts as
        // connected, so the helper looks beyond the active network.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps(NetworkCapabilities.TRANSPORT_VPN))
        shadowOf(cm).setNetworkCapabilities(wifi, caps(NetworkCapabilities.TRANSPORT_WIFI))
        assertTrue(helper.isWifiConnected(app))

        // The connection reports only a placeholder SSID; its BSSID matches the "Home" scan
        // result.
        shadowOf(wm).setConnectionInfo(wifiInfo("<unknown ssid>", "aa:bb:cc:00:00:01"))
        shadowOf(wm).setScanResults(
            listOf(
                ShadowScanResult.newInstance("Weak", "aa:bb:cc:00:00:02", "", -80, 2412),
                ShadowScanResult.newInstance("Home", "aa:bb:cc:00:00:01", "", -60, 2412),
                ShadowScanResult.newInstance("Strong", "aa:bb:cc:00:00:03", "", -40, 2412),
                ShadowScanResult.newInstance("", "aa:bb:cc:00:00:04", "", -30, 2412),
            ),
        )
        assertFalse(helper.hasLocationPermission(app))
        // Without location permission the scan fallback is not used, so the SSID stays "".
        assertEquals("", helper.getCurrentWifiSsid(app))
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        assertTrue(helper.hasLocationPermission(app))
        // With coarse location granted, the SSID comes from the scan result whose BSSID matches
        // the connection.
        assertEquals("Home", helper.getCurrentWifiSsid(app))
        // The connected SSID comes first, then the rest from strongest to weakest (-40 before
        // -80), and the blank SSID is dropped.
        assertEquals(listOf("Home", "Strong", "Weak"), helper.getNearbySsids(app))
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        // Once permission is denied, only "Home" is expected.
        assertEquals(listOf("Home"), helper.getNearbySsids(app))

        assertTrue(helper.isLocationEnabled(app))
        // isLocationEnabled follows the LocationManager setting.
        shadowOf(app.getSystemService(LocationManager::class.java)).setLocationEnabled(false)
        assertFalse(helper.isLocationEnabled(app))
    }
}
