package org.valrenix.vpn

import java.io.File
import java.lang.reflect.Field

/** Puts the app's singletons back as a fresh process finds them, since one sandbox serves every test. */
fun resetAppState() {
    TunnelStateHolder.update(TunnelStateHolder.State.Stopped, null, "")
    TunnelStateHolder.serverName = ""
    for (name in listOf("listeners", "commandListeners")) {
        (staticField(TunnelStateHolder::class.java, name) as MutableList<*>).clear()
    }
    WifiSsidHelper.cachedCallbackSsid = ""
    WifiSsidHelper.cachedCallbackBssid = ""
    (staticField(WifiSsidHelper::class.java, "bssidToSsid") as MutableMap<*, *>).clear()
    field(WifiSsidHelper::class.java, "registered").setBoolean(null, false)
    field(WifiSsidHelper::class.java, "lastDispatchedSignature").set(null, "")
    WifiSsidHelper.INSTANCE.setOnWifiEventListener(null)
}

fun field(owner: Class<*>, name: String): Field = owner.getDeclaredField(name).apply { isAccessible = true }

fun staticField(owner: Class<*>, name: String): Any? = field(owner, name).get(null)

/** A command listener that keeps every command it hears. */
class CommandRecorder : TunnelStateHolder.CommandListener {
    val commands = mutableListOf<String>()

    override fun onCommand(command: String) { commands += command }
}

fun File.writeJson(name: String, json: String) = File(this, name).writeText(json)
