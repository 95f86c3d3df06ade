/*
 * Loads the native engine library and exposes its JNI entry points, preferring an engine copy in
 * the app's code cache over the library bundled in the APK. A copy is loaded only when a stamp
 * file beside it matches the installed package's version code and update time, so writeCustomStamp
 * must run after a new copy is placed. ensureInitialized is synchronized and sets the volatile
 * loaded flag once. isAvailable and stats read that flag, and every external call depends on a
 * successful load. clearCustomEngine and ensureInitialized both remove stale copies through
 * deleteWritable.
 */
package org.valrenix.vpn

import android.content.Context
import android.os.Build

import java.io.File

object TachyonCore {
    /**
     * These fixed paths are removed whenever the context-derived engine path differs from them.
     */
    const val CUSTOM_SO_PATH = "/data/user/0/app.tachyon.tachyon_proxy/code_cache/engine/libtachyon.so"
    const val CUSTOM_STAMP_PATH = "/data/user/0/app.tachyon.tachyon_proxy/code_cache/engine/engine_v039_plus.stamp"

    private const val STAMP_FILE_NAME = "engine_v039_plus.stamp"
    private const val LIBRARY = "tachyon"
    private const val SO_FILE_NAME = "libtachyon.so"
    private const val PROBE_SO_FILE_NAME = "libtachyon_probe.so"

    /**
     * Set only after a successful load and never reset, so later ensureInitialized calls return at
     * once.
     */
    @Volatile
    private var loaded = false

    /**
     * Holds the last bundled-library load failure; cleared at the start of each attempt.
     */
    @Volatile
    var loadError: String? = null
        private set

    /**
     * True only when the code-cache copy, not the bundled library, was loaded.
     */
    @Volatile
    var isCustomSoLoaded = false
        private set

    /**
     * Without a context only the fixed-path files are removed; with one, the engine, stamp and
     * probe files under that context's code cache are removed too.
     */
    fun clearCustomEngine(context: Context? = null) {
        context?.let {
            deleteWritable(customSoFile(it))
            deleteWritable(customStampFile(it))
            deleteWritable(probeSoFile(it))
        }
        deleteWritable(File(CUSTOM_SO_PATH))
        deleteWritable(File(CUSTOM_STAMP_PATH))
    }

    /**
     * Restores owner write permission, undoing the read-only mode ensureInitialized sets before
     * loading a copy; a missing file or any error is ignored.
     */
    private fun deleteWritable(target: File) {
        try {
            if (target.exists()) {
                target.setWritable(true, true)
                target.delete()
            }
        } catch (_: Throwable) {
        }
    }

    /**
     * Identity is versionCode:lastUpdateTime, e.g. version 42 updated at 5000 ms gives "42:5000";
     * the raw update time is also returned for the age check. Returns null if the package lookup
     * fails.
     */
    private fun readApkMetadata(context: Context): Pair<String, Long>? = runCatching {
        val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
        val versionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            packageInfo.longVersionCode
        } else {
            @Suppress("DEPRECATION")
            packageInfo.versionCode.toLong()
        }
        val identity = "$versionCode:${packageInfo.lastUpdateTime}"
        Pair(identity, packageInfo.lastUpdateTime)
    }.getOrNull()

    fun customSoFile(context: Context) = File(engineDir(context), SO_FILE_NAME)
    fun customStampFile(context: Context) = File(engineDir(context), STAMP_FILE_NAME)

    fun engineDir(context: Context) = File(context.codeCacheDir, "engine")

    @Synchronized
    fun ensureInitialized(context: Context): Boolean {
        if (loaded) return true
        loadError = null
        val appContext = context.applicationContext ?: context
        val soFile = customSoFile(appContext)
        val stampFile = customStampFile(appContext)
        // Any leftover probe library is deleted on every load attempt.
        deleteWritable(probeSoFile(appContext))
        // If the code cache lives elsewhere, for example under another user, the fixed-path copies
        // are removed.
        if (soFile.absolutePath != CUSTOM_SO_PATH) {
            deleteWritable(File(CUSTOM_SO_PATH))
            deleteWritable(File(CUSTOM_STAMP_PATH))
        }

        if (soFile.exists()) {
            val metadata = readApkMetadata(appContext)
            val stampValue = runCatching {
                if (stampFile.exists()) stampFile.readText().trim() else ""
            }.getOrDefault("")
            // A missing or unreadable stamp reads as empty and never matches; unreadable metadata
            // also counts as stale.
            val staleStamp = metadata == null || stampValue != metadata.first
            // Example: a copy modified at 2000 ms with an app update at 5000 ms gives 4000 < 5000,
            // so a copy older than the latest install, beyond a 2 s margin, is dropped.
            val oldLibrary = metadata != null && soFile.lastModified() + 2_000L < metadata.second
            if (staleStamp || oldLibrary) {
                deleteWritable(soFile)
                deleteWritable(stampFile)
            }
        } else if (stampFile.exists()) {
            deleteWritable(stampFile)
        }

        // Files of 1,000,000 bytes or fewer are not loaded, and the bundled library is used
        // instead.
        if (soFile.exists() && stampFile.exists() && soFile.length() > 1_000_000L) {
            try {
                // The copy is made read-only, world-readable and executable before System.load.
                soFile.setWritable(false, false)
                soFile.setReadable(true, false)
                soFile.setExecutable(true, false)
                System.load(soFile.absolutePath)
                loaded = true
                isCustomSoLoaded = true
            } catch (custom: Throwable) {
                deleteWritable(soFile)
                deleteWritable(stampFile)
            }
        }

        // Only link and security errors are caught here; any other throwable from loadLibrary
        // propagates to the caller.
        if (!loaded) {
            try {
                System.loadLibrary(LIBRARY)
                loaded = true
            } catch (bundled: UnsatisfiedLinkError) {
                loadError = bundled.message ?: "не удалось загрузить libtachyon.so"
            } catch (bundled: SecurityException) {
                loadError = bundled.message ?: "libtachyon.so: доступ запрещён"
            }
        }
        return loaded
    }

    /**
     * Call after placing a new copy. Without package metadata it writes the current time, which
     * can never match the identity ensureInitialized expects. All errors are ignored.
     */
    fun writeCustomStamp(context: Context) {
        runCatching {
            engineDir(context).mkdirs()
            val metadata = readApkMetadata(context)
            val fallbackIdentity = metadata?.first ?: System.currentTimeMillis().toString()
            customStampFile(context).writeText(fallbackIdentity)
        }
    }

    fun probeSoFile(context: Context) = File(engineDir(context), PROBE_SO_FILE_NAME)

    fun isAvailable(): Boolean = loaded

    /**
     * Returns null until a library is loaded, so nativeStats is never called unbound.
     */
    fun stats(): String? = if (loaded) nativeStats() else null

    /**
     * Each external function binds to whichever library ensureInitialized loaded; calling one
     * before that throws UnsatisfiedLinkError.
     */
    external fun version(): String
    external fun protectOpen(socketAddr: String): Int
    external fun protectClose(): Int
    external fun start(configJson: String, tunFd: Int, socksListen: String, mode: String): Int
    external fun parseSubscription(content: String): String
    external fun fetchSubscription(url: String, tunListen: String, allowInsecure: Boolean, userAgent: String, viaProxy: Boolean): String
    external fun nativeStats(): String
    external fun stop(): Int
    external fun check(configJson: String): String
    external fun lastError(): String
    external fun protectLoop(service: TachyonVpnService): Int
}
