package app.tachyon.tachyon_proxy

import android.app.Activity
import android.content.Intent
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import android.widget.TextView

import org.valrenix.vpn.TachyonVpnService
import org.valrenix.vpn.TunnelStateHolder

/**
 * Shows the tunnel's state and server in one line. Opened with cmd=connect (by the tile), it asks
 * for VPN consent where needed and then starts the tunnel.
 */
class MainActivity : Activity(), TunnelStateHolder.Listener {
    private lateinit var status: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        status = TextView(this)
        setContentView(status)
        handleCommand(intent)
    }

    // The tile opens the activity with SINGLE_TOP, so a second cmd=connect may arrive here.
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleCommand(intent)
    }

    override fun onStart() {
        super.onStart()
        TunnelStateHolder.addListener(this)
    }

    override fun onStop() {
        TunnelStateHolder.removeListener(this)
        super.onStop()
    }

    override fun onStateChanged(state: TunnelStateHolder.State, error: String?) {
        runOnUiThread { status.text = "${TunnelStateHolder.stateName()} · ${TunnelStateHolder.serverName}" }
    }

    private fun handleCommand(intent: Intent?) {
        if (intent?.getStringExtra("cmd") != "connect") return
        val consent = VpnService.prepare(this)
        if (consent != null) startActivityForResult(consent, REQUEST_VPN_CONSENT) else connect()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_VPN_CONSENT && resultCode == RESULT_OK) connect()
    }

    private fun connect() {
        val start = Intent(this, TachyonVpnService::class.java).setAction("app.tachyon.proxy.START")
        // startForegroundService exists from API 26; the app runs from API 24.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) startForegroundService(start) else startService(start)
    }

    private companion object {
        const val REQUEST_VPN_CONSENT = 1
    }
}
