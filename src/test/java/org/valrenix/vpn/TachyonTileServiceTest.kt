package org.valrenix.vpn

import android.content.Intent
import android.service.quicksettings.Tile
import org.robolectric.RuntimeEnvironment

import app.tachyon.tachyon_proxy.MainActivity

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService

import org.valrenix.vpn.TunnelStateHolder.State

@RunWith(RobolectricTestRunner::class)
class TachyonTileServiceTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        resetAppState()
        ShadowVpnService.setPrepareResult(null)
    }

    @Test
    fun tileShowsEachStateWhileListening() {
        val tile = Robolectric.buildService(TachyonTileService::class.java).create().get()
        TunnelStateHolder.serverName = "NL-1"
        TunnelStateHolder.update(State.Running, null)
        tile.onStartListening()
        val qs = tile.qsTile
        assertEquals(Tile.STATE_ACTIVE, qs.state)
        assertEquals("Tachyon", qs.label)
        assertEquals("NL-1", qs.subtitle)
        assertNotNull(qs.icon)

        TunnelStateHolder.update(State.Starting, null)
        assertEquals(Tile.STATE_ACTIVE, qs.state)
        assertEquals("Подключение…", qs.subtitle)
        TunnelStateHolder.update(State.Stopped, null, "Home")
        assertEquals(Tile.STATE_INACTIVE, qs.state)
        assertEquals("🏠 Пауза (Home)", qs.subtitle)
        TunnelStateHolder.update(State.Stopped, null, "")
        assertEquals("Отключено", qs.subtitle)
        TunnelStateHolder.update(State.Failed, "x")
        assertEquals("Ошибка", qs.subtitle)

        TunnelStateHolder.serverName = ""
        tile.onStopListening()
        TunnelStateHolder.update(State.Running, null)
        assertEquals("Ошибка", qs.subtitle)
        tile.onStartListening()
        assertEquals("Подключено", qs.subtitle)
    }

    @Test
    fun tileTapStopsResumesConnectsStartsOrOpensTheApp() {
        val tile = Robolectric.buildService(TachyonTileService::class.java).create().get()
        val shadowApp = shadowOf(app)

        TunnelStateHolder.update(State.Starting, null)
        tile.onClick()
        assertEquals("app.tachyon.proxy.STOP", shadowApp.nextStartedService.action)

        TunnelStateHolder.update(State.Stopped, null, "Home")
        tile.onClick()
        assertEquals("app.tachyon.proxy.FORCE_RESUME", shadowApp.nextStartedService.action)

        TunnelStateHolder.update(State.Failed, "x", "")
        val listener = CommandRecorder()
        TunnelStateHolder.addCommandListener(listener)
        tile.onClick()
        assertEquals(listOf("connect"), listener.commands)
        assertNull(shadowApp.nextStartedService)
        TunnelStateHolder.removeCommandListener(listener)

        tile.onClick()
        val open = shadowApp.nextStartedActivity
        assertEquals(MainActivity::class.java.name, open.component!!.className)
        assertEquals("connect", open.getStringExtra("cmd"))
        assertEquals(Intent.FLAG_ACTIVITY_SINGLE_TOP, open.flags and Intent.FLAG_ACTIVITY_SINGLE_TOP)

        app.filesDir.writeJson("last-session.json", """{"config":"{}"}""")
        tile.onClick()
        val start = shadowApp.nextStartedService
        assertEquals("app.tachyon.proxy.START", start.action)
        assertEquals(TachyonVpnService::class.java.name, start.component!!.className)

        ShadowVpnService.setPrepareResult(Intent("consent"))
        tile.onClick()
        assertNull(shadowApp.nextStartedService)
        assertEquals("connect", shadowApp.nextStartedActivity.getStringExtra("cmd"))
    }
}
