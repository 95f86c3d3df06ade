package org.valrenix.vpn;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.os.Build;

import java.io.File;

import org.json.JSONObject;

import kotlin.io.FilesKt;
import kotlin.text.Charsets;

/**
 * Автозапуск VPN после перезагрузки устройства.
 *
 * Реагирует на события:
 *   - android.intent.action.BOOT_COMPLETED
 *   - android.intent.action.QUICKBOOT_POWERON
 *
 * Логика:
 *   1. Требует наличия tachyon-settings.json и last-session.json.
 *   2. Читает tachyon-settings.json — проверяет флаг autoStart.
 *   3. Проверяет VpnService.prepare() — если разрешение не выдано, пропускаем (silent).
 *   4. Стартует TachyonVpnService (на Android 8+ — в foreground-режиме).
 */
public final class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) return;
        String action = intent.getAction();
        if (action == null) return;

        // QUICKBOOT_POWERON covers devices that send a fast-boot broadcast instead of
        // BOOT_COMPLETED. Any other action is ignored.
        if (!action.equals(Intent.ACTION_BOOT_COMPLETED)
                && !action.equals("android.intent.action.QUICKBOOT_POWERON")) {
            return;
        }

        File settingsFile = new File(context.getFilesDir(), "tachyon-settings.json");
        File sessionFile = new File(context.getFilesDir(), "last-session.json");
        // Without a saved session there is nothing to reconnect to, so both files must exist.
        if (!settingsFile.exists() || !sessionFile.exists()) return;

        boolean autoStart = false;
        try {
            // Unreadable or malformed settings count as autoStart being off.
            JSONObject s = new JSONObject(FilesKt.readText(settingsFile, Charsets.UTF_8));
            autoStart = s.optBoolean("autoStart", false);
        } catch (Throwable ignored) {}
        if (!autoStart) return;

        // Разрешение VPN могло быть отозвано пользователем — в этом случае
        // автозапуск в silent-режиме невозможен, придётся подключаться вручную.
        if (VpnService.prepare(context) != null) return;

        // Prefers the application context, because the receiver's context is short-lived.
        TachyonCore.INSTANCE.ensureInitialized(context.getApplicationContext() != null
                ? context.getApplicationContext() : context);

        Intent serviceIntent = new Intent(context, TachyonVpnService.class)
                .setAction("app.tachyon.proxy.START");
        // Android 8+ restricts background service starts, so the foreground start path is used
        // there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(serviceIntent);
        } else {
            context.startService(serviceIntent);
        }
    }
}
