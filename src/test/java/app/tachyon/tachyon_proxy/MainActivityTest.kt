package app.tachyon.tachyon_proxy

import android.app.Activity
import android.content.Intent
import android.view.ViewGroup
import android.widget.TextView

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService

import org.valrenix.vpn.TachyonVpnService
import org.valrenix.vpn.TunnelStateHolder
import org.valrenix.vpn.resetAppState

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val connect = Intent(app, MainActivity::class.java).putExtra("cmd", "connect")

    @Before
    fun setUp() = resetAppState()

    @Test
    fun connectStartsTheTunnelWhereConsentIsHeldAndShowsItsState() {
        ShadowVpnService.setPrepareResult(null)
        val activity = Robolectric.buildActivity(MainActivity::class.java, connect).setup().get()
        val start = shadowOf(app).nextStartedService
        assertEquals("app.tachyon.proxy.START", start.action)
        assertEquals(TachyonVpnService::class.java.name, start.component!!.className)

        TunnelStateHolder.serverName = "NL-1"
        TunnelStateHolder.update(TunnelStateHolder.State.Running, null)
        val line = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as TextView
        assertEquals("connected · NL-1", line.text.toString())
    }

    @Test
    fun connectAsksForConsentAndStartsNothingWhenRefused() {
        val consent = Intent("android.net.vpn.PREPARE")
        ShadowVpnService.setPrepareResult(consent)
        val controller = Robolectric.buildActivity(MainActivity::class.java, connect).setup()
        val activity = controller.get()
        val asked = shadowOf(activity).nextStartedActivityForResult
        assertEquals(consent, asked.intent)
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_CANCELED, null)
        assertNull(shadowOf(app).nextStartedService)

        controller.newIntent(connect)
        val again = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(again.intent, Activity.RESULT_OK, null)
        assertEquals("app.tachyon.proxy.START", shadowOf(app).nextStartedService.action)
    }
}
