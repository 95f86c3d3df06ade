package org.valrenix.vpn

import android.appwidget.AppWidgetManager
import android.os.Looper
import android.view.View
import android.widget.TextView

import app.tachyon.tachyon_proxy.MainActivity
import app.tachyon.tachyon_proxy.R

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService

import org.valrenix.vpn.TunnelStateHolder.State

@RunWith(RobolectricTestRunner::class)
class TachyonAppWidgetTest {
    private val app = RuntimeEnvironment.getApplication()
    private val shadowApp = shadowOf(app)
    private lateinit var widget: View

    @Before
    fun setUp() {
        resetAppState()
        ShadowVpnService.setPrepareResult(null)
        val widgets = shadowOf(AppWidgetManager.getInstance(app))
        widget = widgets.getViewFor(widgets.createWidget(TachyonAppWidget::class.java, R.layout.tachyon_widget))
    }

    private fun text(id: Int) = widget.findViewById<TextView>(id)!!.text.toString()

    private fun tapToggle() {
        widget.findViewById<View>(R.id.widget_toggle_btn)!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun widgetShowsTheTunnelAndOpensTheApp() {
        assertEquals("⚡ TACHYON · ОТКЛЮЧЕНО", text(R.id.widget_status))
        assertEquals("Сервер по умолчанию", text(R.id.widget_server))
        assertEquals("Нажмите ВКЛ для запуска", text(R.id.widget_traffic))
        assertEquals("ВКЛ", text(R.id.widget_toggle_btn))

        TunnelStateHolder.serverName = "NL-1"
        TunnelStateHolder.update(State.Running, null)
        TachyonAppWidget.updateAll(app, "↑ 1 kB · ↓ 2 kB")
        assertEquals("⚡ TACHYON · ПОДКЛЮЧЕНО", text(R.id.widget_status))
        assertEquals("NL-1", text(R.id.widget_server))
        assertEquals("↑ 1 kB · ↓ 2 kB", text(R.id.widget_traffic))
        assertEquals("ВЫКЛ", text(R.id.widget_toggle_btn))

        widget.findViewById<View>(R.id.widget_root)!!.performClick()
        assertEquals(MainActivity::class.java.name, shadowApp.nextStartedActivity.component!!.className)
    }

    @Test
    fun widgetToggleStopsConnectsStartsTheSavedSessionOrOpensTheApp() {
        TunnelStateHolder.update(State.Starting, null)
        tapToggle()
        assertEquals("app.tachyon.proxy.STOP", shadowApp.nextStartedService.action)

        TunnelStateHolder.update(State.Stopped, null)
        val listener = CommandRecorder()
        TunnelStateHolder.addCommandListener(listener)
        tapToggle()
        assertEquals(listOf("connect"), listener.commands)
        TunnelStateHolder.removeCommandListener(listener)

        tapToggle()
        assertEquals(MainActivity::class.java.name, shadowApp.nextStartedActivity.component!!.className)

        app.filesDir.writeJson("last-session.json", """{"config":"{\"a\":1}","serverName":"DE","proxyOnly":true}""")
        tapToggle()
        val start = shadowApp.nextStartedService
        assertEquals("app.tachyon.proxy.START", start.action)
        assertEquals("{\"a\":1}", start.getStringExtra("config"))
        assertEquals("DE", start.getStringExtra("server_name"))
        assertEquals(1400, start.getIntExtra("mtu", 0))
        assertEquals(true, start.getBooleanExtra("proxy_only", false))

        app.filesDir.writeJson("last-session.json", "not json")
        tapToggle()
        assertNull(shadowApp.nextStartedService)
        assertNull(shadowApp.nextStartedActivity)
        assertEquals(listOf("connect"), listener.commands)
    }
}
