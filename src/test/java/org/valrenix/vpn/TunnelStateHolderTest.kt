/*
 * JUnit tests, run without Robolectric, of how TunnelStateHolder passes state changes to
 * listeners, sends commands and keeps stats. The holder is a process-wide singleton, so the test
 * sets a known state first and removes its listeners in finally, so that later tests never see
 * them.
 */
package org.valrenix.vpn

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

import org.valrenix.vpn.TunnelStateHolder.State

class TunnelStateHolderTest {
    @Test
    fun stateAndCommandsReachEveryListenerAndStatsLiveOnlyWhileUp() {
        // The third argument sets pausedByWifiSsid, as the asserts below check.
        TunnelStateHolder.update(State.Stopped, null, "")
        val seen = mutableListOf<String>()
        // Throws on any state other than Stopped. Because it is added before the recording
        // listener and that one still sees all three states, one failing listener does not block
        // the others.
        val failing = object : TunnelStateHolder.Listener {
            override fun onStateChanged(state: State, error: String?) { check(state == State.Stopped) }
        }
        val recording = object : TunnelStateHolder.Listener {
            // The first entry, "Stopped/null", comes from addListener, which reports the current
            // state at once; no update happens between adding the listener and the Running update.
            override fun onStateChanged(state: State, error: String?) { seen += "$state/$error" }
        }
        val commandListener = CommandRecorder()
        val commands = commandListener.commands
        TunnelStateHolder.addListener(failing)
        TunnelStateHolder.addListener(recording)
        TunnelStateHolder.addCommandListener(commandListener)
        try {
            TunnelStateHolder.update(State.Running, null)
            TunnelStateHolder.updateStats("""{"uplink":5}""")
            // A null stats update is ignored and the previous JSON is kept.
            TunnelStateHolder.updateStats(null)
            assertEquals("""{"uplink":5}""", TunnelStateHolder.latestStatsJson)
            assertTrue(TunnelStateHolder.latestStatsAtMs > 0)
            // Running is reported under the name "connected".
            assertEquals("connected", TunnelStateHolder.stateName())
            TunnelStateHolder.dispatchCommand("connect")

            // Leaving Running clears the stats to "" and resets the timestamp to 0.
            TunnelStateHolder.update(State.Failed, "boom", "Home")
            assertEquals(listOf("Stopped/null", "Running/null", "Failed/boom"), seen)
            assertEquals(listOf("connect"), commands)
            assertEquals("", TunnelStateHolder.latestStatsJson)
            assertEquals(0L, TunnelStateHolder.latestStatsAtMs)
            assertEquals("Home", TunnelStateHolder.pausedByWifiSsid)
            // The two-argument update leaves pausedByWifiSsid as it was.
            TunnelStateHolder.update(State.Stopped, null)
            assertEquals("Home", TunnelStateHolder.pausedByWifiSsid)
        } finally {
            TunnelStateHolder.removeListener(failing)
            TunnelStateHolder.removeListener(recording)
            TunnelStateHolder.removeCommandListener(commandListener)
        }
        // Once removed, the recorder gets nothing more, so the count stays at the single
        // "connect".
        TunnelStateHolder.dispatchCommand("connect")
        assertEquals(1, commands.size)
    }
}
