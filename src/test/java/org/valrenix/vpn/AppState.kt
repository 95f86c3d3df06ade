package org.valrenix.vpn

import java.io.File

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
    WifiSsidHelper::class.java.getDeclaredField("registered").apply { isAccessible = true }.setBoolean(null, false)
    WifiSsidHelper::class.java.getDeclaredField("lastDispatchedSignature").apply { isAccessible = true }.set(null, "")
    WifiSsidHelper.INSTANCE.setOnWifiEventListener(null)
}

fun staticField(owner: Class<*>, name: String): Any? =
    owner.getDeclaredField(name).apply { isAccessible = true }.get(null)

fun File.writeJson(name: String, json: String) = File(this, name).writeText(json)
