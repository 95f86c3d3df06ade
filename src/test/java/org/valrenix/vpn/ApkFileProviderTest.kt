package org.valrenix.vpn

import android.net.Uri
import android.provider.OpenableColumns

import java.io.File
import java.io.FileNotFoundException

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ApkFileProviderTest {
    private val app = RuntimeEnvironment.getApplication()
    private val resolver = app.contentResolver
    private val apk = Uri.parse("content://${ApkFileProvider.AUTHORITY}/update/tachyon-update.apk")

    @Test
    fun updateApkIsServedReadOnlyWithNameSizeAndType() {
        File(app.filesDir, "update").mkdirs()
        File(app.filesDir, "update/tachyon-update.apk").writeText("PK-apk")

        assertEquals("PK-apk", resolver.openInputStream(apk)!!.use { it.readBytes().decodeToString() })
        assertEquals("application/vnd.android.package-archive", resolver.getType(apk))
        resolver.query(apk, null, null, null, null)!!.use {
            it.moveToFirst()
            assertEquals("tachyon-update.apk", it.getString(it.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)))
            assertEquals(6L, it.getLong(it.getColumnIndexOrThrow(OpenableColumns.SIZE)))
        }
    }

    @Test
    fun traversalAndMissingFilesAreRefused() {
        File(app.filesDir, "update").mkdirs()
        File(app.filesDir, "secret.apk").writeText("secret")
        val traversal = Uri.parse("content://${ApkFileProvider.AUTHORITY}/update/..%2Fsecret.apk")
        assertThrows(FileNotFoundException::class.java) { resolver.openInputStream(traversal) }
        assertThrows(FileNotFoundException::class.java) { resolver.query(traversal, null, null, null, null) }
        assertThrows(FileNotFoundException::class.java) { resolver.openInputStream(apk) }
    }
}
