/*
 * Robolectric tests that drive TachyonVpnService with start intents and then check the shared
 * TunnelStateHolder singleton, the foreground notification and a home-screen widget. Each test
 * gets a freshly created service controller, which tearDown destroys. send and joinWifi both idle
 * the main looper after they act, so work the service posts has run before the asserts. joinWifi
 * fakes a Wi-Fi connection and then dispatches "network_changed" through TunnelStateHolder. Files
 * written to filesDir before START act as the saved session and the home Wi-Fi settings the
 * service reads.
 */
package org.valrenix.vpn

import android.appwidget.AppWidgetManager
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import android.os.Looper
import android.widget.TextView

import app.tachyon.tachyon_proxy.R

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowWifiInfo

import org.valrenix.vpn.TunnelStateHolder.State

@RunWith(RobolectricTestRunner::class)
class TachyonVpnServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var controller: ServiceController<TachyonVpnService>

    @Before
    fun setUp() {
        // Runs before the service is built, because create() already calls the service's onCreate.
        resetAppState()
        controller = Robolectric.buildService(TachyonVpnService::class.java).create()
    }

    @After
    fun tearDown() = controller.destroy().let {}

    private fun send(intent: Intent) {
        // Calls onStartCommand directly with flags 0, so every send reuses start id 1 instead of
        // going through startService.
        controller.get().onStartCommand(intent, 0, 1)
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun action(name: String) = Intent(app, TachyonVpnService::class.java).setAction(name)

    private fun joinWifi(ssid: String) {
        val info = ShadowWifiInfo.newInstance()
        shadowOf(info).setSSID(ssid)
        shadowOf(app.getSystemService(WifiManager::class.java)).setConnectionInfo(info)
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        // The capabilities are attached to cm.activeNetwork, so they describe the default network
        // the service sees.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        // "network_changed" is the command WifiSsidHelperTest expects the helper to emit, so this
        // imitates a real network event.
        TunnelStateHolder.dispatchCommand("network_changed")
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun startRunsTheTunnelBehindANotificationAndStopEndsIt() {
        val widgets = shadowOf(AppWidgetManager.getInstance(app))
        // Creates a widget bound to TachyonAppWidget and keeps its view, so the traffic text the
        // service pushes can be read back.
        val widget = widgets.getViewFor(widgets.createWidget(TachyonAppWidget::class.java, R.layout.tachyon_widget))
        send(
            action("app.tachyon.proxy.START").putExtra("config", "{}").putExtra("server_name", "NL-1")
                .putExtra("mtu", 1280).putExtra("proxy_only", true),
        )
        assertEquals(State.Running, TunnelStateHolder.state)
        assertEquals("NL-1", TunnelStateHolder.serverName)
        // The stats JSON is already filled right after START, before any traffic.
        assertTrue(TunnelStateHolder.latestStatsJson.contains("\"running\":true"))
        // Zero traffic in both directions is expected to render as "↑ 0 B · ↓ 0 B".
        assertEquals("↑ 0 B · ↓ 0 B", widget.findViewById<TextView>(R.id.widget_traffic)!!.text.toString())
        val notification = shadowOf(controller.get()).lastForegroundNotification
        assertEquals("Tachyon", shadowOf(notification).contentTitle)
        assertEquals("VPN-туннель активен", shadowOf(notification).contentText)

        send(action("app.tachyon.proxy.STOP"))
        assertEquals(State.Stopped, TunnelStateHolder.state)
        // Stopping clears the stats, matching TunnelStateHolderTest, where stats survive only
        // while the tunnel runs.
        assertEquals("", TunnelStateHolder.latestStatsJson)
        assertTrue(shadowOf(controller.get()).isStoppedBySelf)
        assertTrue(shadowOf(controller.get()).isForegroundStopped)
    }

    @Test
    fun savedSessionTunModeEngineRefusalAndMissingConfig() {
        // A START with no extras is expected to fall back to this saved session, taking both the
        // config and serverName from it.
        app.filesDir.writeJson("last-session.json", """{"config":"{}","serverName":"DE"}""")
        send(action("app.tachyon.proxy.START"))
        assertEquals("DE", TunnelStateHolder.serverName)
        assertEquals(State.Running, TunnelStateHolder.state)

        send(action("app.tachyon.proxy.START").putExtra("config", "vless://x").putExtra("proxy_only", true))
        assertEquals(State.Failed, TunnelStateHolder.state)
        assertEquals("config is not a JSON object", TunnelStateHolder.error)

        // Once the saved session is gone, a "connect" command must fail with a no-configuration
        // error and not reuse the rejected config from the previous START.
        app.filesDir.resolve("last-session.json").delete()
        TunnelStateHolder.dispatchCommand("connect")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(State.Failed, TunnelStateHolder.state)
        assertTrue(TunnelStateHolder.error!!.startsWith("Нет конфигурации"))
    }

    @Test
    fun trustedHomeWifiPausesTheTunnelLeavingItResumesAndForceResumeOverrides() {
        app.filesDir.writeJson("tachyon-wifi.json", """{"homeWifiMode":true,"trustedWifiSsids":["Home","Office"]}""")
        app.filesDir.writeJson("last-session.json", """{"config":"{}","proxyOnly":true}""")
        // Joining the trusted network before START means the tunnel is paused from the beginning
        // and never runs.
        joinWifi("Home")
        send(action("app.tachyon.proxy.START"))
        assertEquals(State.Stopped, TunnelStateHolder.state)
        assertEquals("Home", TunnelStateHolder.pausedByWifiSsid)

        // Moving to an untrusted network resumes the tunnel and resets pausedByWifiSsid to "".
        joinWifi("Cafe")
        assertEquals(State.Running, TunnelStateHolder.state)
        assertEquals("", TunnelStateHolder.pausedByWifiSsid)

        joinWifi("Home")
        assertEquals(State.Stopped, TunnelStateHolder.state)
        assertEquals("Home", TunnelStateHolder.pausedByWifiSsid)
        // A move between two trusted networks keeps the tunnel stopped but records the new SSID.
        joinWifi("Office")
        assertEquals(State.Stopped, TunnelStateHolder.state)
        assertEquals("Office", TunnelStateHolder.pausedByWifiSsid)

        // FORCE_RESUME runs the tunnel even on trusted Wi-Fi, and rejoining Office keeps it
        // running. After the trip through Cafe, joining Home pauses it again.
        send(action("app.tachyon.proxy.FORCE_RESUME"))
        assertEquals(State.Running, TunnelStateHolder.state)
        joinWifi("Office")
        assertEquals(State.Running, TunnelStateHolder.state)
        joinWifi("Cafe")
        joinWifi("Home")
        assertEquals("Home", TunnelStateHolder.pausedByWifiSsid)
    }
}
