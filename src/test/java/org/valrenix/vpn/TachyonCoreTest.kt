package org.valrenix.vpn

import java.io.File

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TachyonCoreTest {
    private val app = RuntimeEnvironment.getApplication()
    private val so = TachyonCore.customSoFile(app)
    private val stamp = TachyonCore.customStampFile(app)

    /** As a new process finds the engine: not loaded yet. */
    private fun unload() {
        for (name in listOf("loaded", "isCustomSoLoaded")) {
            field(TachyonCore::class.java, name).setBoolean(null, false)
        }
    }

    /** A custom engine copy: the stand-in padded past the 1,000,000 bytes the loader asks for. */
    private fun placeCustomEngine(body: ByteArray = File("target/native/libtachyon.so").readBytes()) {
        so.parentFile!!.mkdirs()
        so.writeBytes(body + ByteArray(1_100_000))
        TachyonCore.writeCustomStamp(app)
    }

    @Test
    fun stampedCustomEngineIsLoadedAndStatsComeOnlyOnceLoaded() {
        unload()
        assertNull(TachyonCore.stats())
        placeCustomEngine()
        assertTrue(TachyonCore.ensureInitialized(app))
        assertTrue(TachyonCore.isCustomSoLoaded)
        assertEquals("""{"running":false,"uplink":0,"downlink":0}""", TachyonCore.stats())
    }

    @Test
    fun staleOldSmallOrBrokenCopiesFallBackToTheBundledEngine() {
        placeCustomEngine()
        stamp.writeText("7:7")
        unload()
        assertTrue(TachyonCore.ensureInitialized(app))
        assertFalse(TachyonCore.isCustomSoLoaded)
        assertFalse(so.exists() || stamp.exists())

        placeCustomEngine("not an ELF file".toByteArray())
        unload()
        assertTrue(TachyonCore.ensureInitialized(app))
        assertFalse(TachyonCore.isCustomSoLoaded)
        assertFalse(so.exists() || stamp.exists())

        so.writeBytes(ByteArray(10))
        TachyonCore.writeCustomStamp(app)
        unload()
        assertTrue(TachyonCore.ensureInitialized(app))
        assertFalse(TachyonCore.isCustomSoLoaded)
        assertTrue(so.exists() && stamp.exists())

        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).lastUpdateTime =
            System.currentTimeMillis() + 60_000
        placeCustomEngine()
        unload()
        TachyonCore.ensureInitialized(app)
        assertFalse(TachyonCore.isCustomSoLoaded)
        assertFalse(so.exists() || stamp.exists())

        stamp.writeText("orphan")
        TachyonCore.probeSoFile(app).writeText("probe")
        unload()
        TachyonCore.ensureInitialized(app)
        assertFalse(stamp.exists() || TachyonCore.probeSoFile(app).exists())

        placeCustomEngine()
        TachyonCore.clearCustomEngine(app)
        assertFalse(so.exists() || stamp.exists())
    }
}
