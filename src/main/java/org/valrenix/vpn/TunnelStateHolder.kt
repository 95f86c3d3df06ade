/*
 * Holds process-wide tunnel state and fans it out: state listeners hear every update, and command
 * listeners receive string commands such as the widget's connect. Both lists are copy-on-write, so
 * listeners may be added or removed while a dispatch is iterating. Stats JSON is kept with the
 * time it arrived and cleared when the tunnel stops or fails.
 */
package org.valrenix.vpn

import java.util.concurrent.CopyOnWriteArrayList

object TunnelStateHolder {
    enum class State { Stopped, Starting, Running, Failed }

    interface Listener {
        fun onStateChanged(state: State, error: String?)
    }

    interface CommandListener {
        fun onCommand(command: String)
    }

    private val listeners = CopyOnWriteArrayList<Listener>()
    private val commandListeners = CopyOnWriteArrayList<CommandListener>()
    @Volatile var state: State = State.Stopped
        private set
    @Volatile var error: String? = null
        private set
    @Volatile var serverName: String = ""
    @Volatile var pausedByWifiSsid: String = ""
    @Volatile var latestStatsJson: String = ""
        private set
    @Volatile var latestStatsAtMs: Long = 0L
        private set

    fun addListener(listener: Listener) {
        listeners.add(listener)
        // A new listener is told the current state immediately, so it needs no separate initial
        // read.
        listener.onStateChanged(state, error)
    }

    fun addCommandListener(listener: CommandListener) { commandListeners.add(listener) }

    fun removeListener(listener: Listener) { listeners.remove(listener) }

    fun removeCommandListener(listener: CommandListener) { commandListeners.remove(listener) }

    /**
     * pausedSsid defaults to the current value, so callers that omit it leave it unchanged.
     */
    fun update(newState: State, newError: String?, pausedSsid: String = pausedByWifiSsid) {
        state = newState
        error = newError
        pausedByWifiSsid = pausedSsid
        if (newState == State.Stopped || newState == State.Failed) {
            latestStatsJson = ""
            latestStatsAtMs = 0L
        }
        listeners.forEach {
            // A throwing listener is skipped so the rest are still notified.
            try { it.onStateChanged(newState, newError) } catch (_: Throwable) {}
        }
    }

    fun updateStats(json: String?) {
        // Null or empty input keeps the previous stats and timestamp.
        if (json.isNullOrEmpty()) return
        latestStatsJson = json
        latestStatsAtMs = System.currentTimeMillis()
    }

    fun dispatchCommand(action: String) {
        commandListeners.forEach {
            try { it.onCommand(action) } catch (_: Throwable) {}
        }
    }

    /**
     * The widget checks this before choosing the in-process connect path.
     */
    fun hasCommandListeners(): Boolean = commandListeners.isNotEmpty()

    fun stateName(): String = when (state) {
        State.Stopped -> "disconnected"
        State.Starting -> "connecting"
        State.Running -> "connected"
        State.Failed -> "failed"
    }
}
