package org.valrenix.vpn

import android.content.Intent
import android.os.Looper

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
class BootReceiverTest {
    private val app = RuntimeEnvironment.getApplication()
    private val shadowApp = shadowOf(app)

    private fun boot(action: String = Intent.ACTION_BOOT_COMPLETED): Intent? {
        app.sendBroadcast(Intent(action).setPackage(app.packageName))
        shadowOf(Looper.getMainLooper()).idle()
        return shadowApp.nextStartedService
    }

    @Test
    fun bootStartsTheSavedSessionWhenAutoStartIsOnAndConsentHeld() {
        ShadowVpnService.setPrepareResult(null)
        app.filesDir.writeJson("last-session.json", """{"config":"{}"}""")
        app.filesDir.writeJson("tachyon-settings.json", """{"autoStart":true}""")
        val start = boot("android.intent.action.QUICKBOOT_POWERON")!!
        assertEquals("app.tachyon.proxy.START", start.action)
        assertEquals(TachyonVpnService::class.java.name, start.component!!.className)
        assertEquals(true, TachyonCore.isAvailable())
    }

    @Test
    fun bootStartsNothingWithoutAutoStartSessionOrConsent() {
        ShadowVpnService.setPrepareResult(null)
        app.filesDir.writeJson("tachyon-settings.json", """{"autoStart":true}""")
        assertNull(boot())
        app.filesDir.writeJson("last-session.json", """{"config":"{}"}""")
        app.filesDir.writeJson("tachyon-settings.json", "{broken")
        assertNull(boot())
        app.filesDir.writeJson("tachyon-settings.json", """{"autoStart":true}""")
        assertNull(boot(Intent.ACTION_SCREEN_ON))
        ShadowVpnService.setPrepareResult(Intent("consent"))
        assertNull(boot())
    }
}
