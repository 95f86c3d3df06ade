/*
 * Shows the tunnel as a Quick Settings tile and lets the user toggle it. While the tile is
 * listening, a listener on TunnelStateHolder redraws it on every state change, using the current
 * state, server name and Wi-Fi pause SSID. A tap sends STOP when the tunnel is running or
 * starting. When it is stopped or failed, a Wi-Fi pause is resumed; otherwise connect goes to
 * registered command listeners, then to a direct service start from the saved session, and finally
 * to the main activity.
 */
package org.valrenix.vpn;

import android.content.Intent;
import android.graphics.drawable.Icon;
import android.net.VpnService;
import android.os.Build;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;

import app.tachyon.tachyon_proxy.MainActivity;
import app.tachyon.tachyon_proxy.R;

import java.io.File;

import kotlin.NoWhenBranchMatchedException;

/**
 * Android Quick Settings Tile.
 * Динамически адаптирует лейбл, подзаголовок и иконку под текущее состояние.
 */
public final class TachyonTileService extends TileService {

    /**
     * The callback's state and message are ignored; updateTileState reads the holder again each
     * time.
     */
    private final TunnelStateHolder.Listener listener = (state, msg) -> updateTileState();

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs before onStartListening or onClick, both of which read TunnelStateHolder.
        TachyonCore.INSTANCE.ensureInitialized(getApplicationContext());
    }

    @Override
    public void onStartListening() {
        super.onStartListening();
        TunnelStateHolder.INSTANCE.addListener(listener);
        updateTileState();
    }

    @Override
    public void onStopListening() {
        // The listener is removed before super, so holder changes stop reaching this tile once it
        // is no longer listening.
        TunnelStateHolder.INSTANCE.removeListener(listener);
        super.onStopListening();
    }

    private void updateTileState() {
        Tile tile = getQsTile();
        // getQsTile can return null, for example when the tile is not bound, so there is nothing
        // to update.
        if (tile == null) return;

        tile.setIcon(Icon.createWithResource(this, R.drawable.ic_tachyon_bolt));

        TunnelStateHolder.State s = TunnelStateHolder.INSTANCE.getState();

        switch (s) {
            case Running:
                tile.setState(Tile.STATE_ACTIVE);
                tile.setLabel("Tachyon");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    String srv = TunnelStateHolder.INSTANCE.getServerName();
                    // An empty server name shows "Подключено" instead. Subtitles are set only on
                    // Android 10 and later, where setSubtitle exists.
                    tile.setSubtitle(srv.isEmpty() ? "Подключено" : srv);
                }
                break;

            case Starting:
                tile.setState(Tile.STATE_ACTIVE);
                tile.setLabel("Tachyon");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    tile.setSubtitle("Подключение…");
                }
                break;

            case Stopped:
                tile.setState(Tile.STATE_INACTIVE);
                tile.setLabel("Tachyon");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // A non-empty SSID means the tunnel is paused on that Wi-Fi network; for SSID
                    // "Home" the subtitle becomes "🏠 Пауза (Home)".
                    String ssid = TunnelStateHolder.INSTANCE.getPausedByWifiSsid();
                    if (ssid.length() > 0) {
                        tile.setSubtitle("🏠 Пауза (" + ssid + ")");
                    } else {
                        tile.setSubtitle("Отключено");
                    }
                }
                break;

            case Failed:
                tile.setState(Tile.STATE_INACTIVE);
                tile.setLabel("Tachyon");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    tile.setSubtitle("Ошибка");
                }
                break;

            default:
                // Only reached if State gains a value not handled above.
                throw new NoWhenBranchMatchedException();
        }

        tile.updateTile();
    }

    @Override
    public void onClick() {
        super.onClick();
        TunnelStateHolder.State s = TunnelStateHolder.INSTANCE.getState();
        switch (s) {
            case Running:
            case Starting: {
                Intent intent = new Intent(this, TachyonVpnService.class)
                        .setAction("app.tachyon.proxy.STOP");
                startService(intent);
                break;
            }
            case Stopped:
            case Failed: {
                // Если стоим на паузе из-за Wi-Fi — возобновляем, а не стартуем заново
                if (TunnelStateHolder.INSTANCE.getPausedByWifiSsid().length() > 0) {
                    // FORCE_RESUME asks the service to resume the paused tunnel, which leaves the
                    // pause state to the service instead of starting a new session.
                    Intent resumeIntent = new Intent(this, TachyonVpnService.class)
                            .setAction("app.tachyon.proxy.FORCE_RESUME");
                    startService(resumeIntent);
                } else {
                    // Обычная логика подключения
                    if (VpnService.prepare(this) == null
                            && TunnelStateHolder.INSTANCE.hasCommandListeners()) {
                        // Only when VPN permission is already granted (prepare returns null) and
                        // some listener can take commands; the tile then returns without starting
                        // the service itself.
                        TunnelStateHolder.INSTANCE.dispatchCommand("connect");
                        return;
                    }

                    File sessionFile = new File(getFilesDir(), "last-session.json");
                    // A direct start needs both the permission and a saved last session. On
                    // Android 8 and later, startForegroundService is used, as in the boot path.
                    if (VpnService.prepare(this) == null && sessionFile.exists()) {
                        Intent startIntent = new Intent(this, TachyonVpnService.class)
                                .setAction("app.tachyon.proxy.START");
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            startForegroundService(startIntent);
                        } else {
                            startService(startIntent);
                        }
                    } else {
                        // Фаллбэк: если сессии нет или нет прав — открываем приложение
                        Intent activityIntent = new Intent(this, MainActivity.class);
                        // NEW_TASK is required to start an activity from a service context;
                        // SINGLE_TOP reuses an instance already on top, which still receives the
                        // "cmd" extra.
                        activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        activityIntent.putExtra("cmd", "connect");
                        startActivity(activityIntent);
                    }
                }
                break;
            }
            default:
                throw new NoWhenBranchMatchedException();
        }
    }
}
