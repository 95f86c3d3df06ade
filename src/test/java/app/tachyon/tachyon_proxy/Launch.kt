package app.tachyon.tachyon_proxy

import android.content.Intent
import android.os.Looper
import android.view.ViewGroup
import android.widget.TextView

import java.io.File

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService

import org.valrenix.vpn.TachyonVpnService

/**
 * Starts the app as a user's launch does, with Robolectric standing in for Android and the engine
 * stand-in from stubs/ (see README): `mvn test -Dtest=Launch`, optionally with -Dcmd=connect and
 * -Dsession='<last-session.json>'. VPN consent counts as given. It prints the line the app shows.
 */
@RunWith(RobolectricTestRunner::class)
class Launch {
    @Test
    fun launch() {
        val app = RuntimeEnvironment.getApplication()
        System.getProperty("session")?.let { File(app.filesDir, "last-session.json").writeText(it) }
        ShadowVpnService.setPrepareResult(null)
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setClass(app, MainActivity::class.java)
        System.getProperty("cmd")?.let { intent.putExtra("cmd", it) }
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        shadowOf(app).nextStartedService?.let {
            Robolectric.buildService(TachyonVpnService::class.java, it).create().startCommand(0, 1)
        }
        shadowOf(Looper.getMainLooper()).idle()
        val shown = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as TextView
        println("Tachyon shows: ${shown.text}")
    }
}
