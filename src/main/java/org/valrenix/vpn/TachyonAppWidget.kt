/*
 * Drives a home-screen widget that shows the tunnel status from TunnelStateHolder and offers an
 * on/off button. Each redraw rebuilds the whole RemoteViews and attaches two PendingIntents: one
 * opens MainActivity, the other broadcasts ACTION_WIDGET_TOGGLE back to this provider. onReceive
 * turns that broadcast into one of four actions: a stop, an in-process connect command, a service
 * start from the saved session, or opening the app. It then redraws every instance. updateAll is
 * public and takes an optional traffic line that replaces the default third row.
 */
package org.valrenix.vpn

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.VpnService
import android.os.Build
import android.widget.RemoteViews

import app.tachyon.tachyon_proxy.MainActivity
import app.tachyon.tachyon_proxy.R

import java.io.File

import org.json.JSONObject

class TachyonAppWidget : AppWidgetProvider() {
    override fun onReceive(context: Context, intent: Intent) {
        super.onReceive(context, intent)
        // super.onReceive still routes the standard widget broadcasts, such as update, to
        // onUpdate; only the toggle action goes further.
        if (intent.action != ACTION_WIDGET_TOGGLE) {
            return
        }
        // Starting counts as running here, so a tap while connecting sends STOP, whereas
        // updateWidget draws Starting with the off label.
        val running = TunnelStateHolder.state == TunnelStateHolder.State.Running ||
            TunnelStateHolder.state == TunnelStateHolder.State.Starting
        if (running) {
            context.startService(
                Intent(context, TachyonVpnService::class.java).setAction("app.tachyon.proxy.STOP"),
            )
        } else {
            // VpnService.prepare returns null only when VPN permission is already granted; without
            // it the command-listener path is skipped.
            val vpnReady = VpnService.prepare(context) == null
            // Dispatching with no registered command listener would reach nobody, so this path
            // needs both granted permission and at least one listener.
            if (vpnReady && TunnelStateHolder.hasCommandListeners()) {
                TunnelStateHolder.dispatchCommand("connect")
                updateAll(context)
                return
            }
            // Without a live listener, the saved last-session JSON is turned into service extras
            // to start the tunnel directly.
            val lastSession = File(context.filesDir, "last-session.json")
            if (lastSession.exists()) {
                try {
                    // The native library is loaded before the service starts; any failure here,
                    // including malformed JSON or a refused start, is swallowed and the tap only
                    // redraws the widget.
                    TachyonCore.ensureInitialized(context.applicationContext ?: context)
                    val json = JSONObject(lastSession.readText())
                    val serviceIntent = TachyonVpnService.sessionExtras(json)
                        .setClass(context, TachyonVpnService::class.java)
                        .setAction("app.tachyon.proxy.START")
                    // From Android O on, this service start must go through
                    // startForegroundService.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        context.startForegroundService(serviceIntent)
                    } else {
                        context.startService(serviceIntent)
                    }
                } catch (_: Throwable) {
                }
            } else {
                // With no saved session the app is opened instead; NEW_TASK is required because a
                // receiver's context is not an activity.
                context.startActivity(
                    Intent(context, MainActivity::class.java)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                )
            }
        }
        // Redraws from whatever TunnelStateHolder holds at this moment.
        updateAll(context)
    }

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        appWidgetIds.forEach { id -> updateWidget(context, appWidgetManager, id) }
    }

    companion object {
        const val ACTION_WIDGET_TOGGLE = "org.valrenix.vpn.action.WIDGET_TOGGLE"

        /**
         * With no widgets placed the id array is empty and nothing is drawn; any thrown error is
         * ignored.
         */
        fun updateAll(context: Context, trafficLine: String? = null) {
            try {
                val manager = AppWidgetManager.getInstance(context)
                val ids = manager.getAppWidgetIds(ComponentName(context, TachyonAppWidget::class.java))
                ids.forEach { id -> updateWidget(context, manager, id, trafficLine) }
            } catch (_: Throwable) {
            }
        }

        private fun updateWidget(context: Context, manager: AppWidgetManager, id: Int, trafficLine: String? = null) {
            // Only Running counts as connected; Starting, Failed and Stopped all get the off
            // label, color and button text.
            val running = TunnelStateHolder.state == TunnelStateHolder.State.Running
            val server = TunnelStateHolder.serverName
            val views = RemoteViews(context.packageName, R.layout.tachyon_widget)
            views.setTextViewText(
                R.id.widget_status,
                if (running) "⚡ TACHYON · ПОДКЛЮЧЕНО" else "⚡ TACHYON · ОТКЛЮЧЕНО",
            )
            views.setTextColor(
                R.id.widget_status,
                Color.parseColor(if (running) "#6FD08C" else "#B9A8FF"),
            )
            // An empty server name falls back to a default caption.
            views.setTextViewText(R.id.widget_server, if (server.isNotEmpty()) server else "Сервер по умолчанию")
            views.setTextViewText(
                R.id.widget_traffic,
                trafficLine ?: if (running) "Туннель активен" else "Нажмите ВКЛ для запуска",
            )
            views.setTextViewText(R.id.widget_toggle_btn, if (running) "ВЫКЛ" else "ВКЛ")

            // Open app
            val appIntent = PendingIntent.getActivity(
                context, 10, Intent(context, MainActivity::class.java),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
            views.setOnClickPendingIntent(R.id.widget_root, appIntent)

            // Toggle button
            val toggleIntent = Intent(context, TachyonAppWidget::class.java)
                .setAction(ACTION_WIDGET_TOGGLE)
            // The explicit component plus the custom action brings the tap back to this provider's
            // onReceive; FLAG_UPDATE_CURRENT reuses the same PendingIntent across redraws.
            val togglePendingIntent = PendingIntent.getBroadcast(
                context, 11, toggleIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
            views.setOnClickPendingIntent(R.id.widget_toggle_btn, togglePendingIntent)

            manager.updateAppWidget(id, views)
        }
    }
}
