/*
 * Keeps a foreground service alive behind an ongoing notification whose custom layout holds four
 * buttons, each of which opens a feature screen. Every onStartCommand call rebuilds the same
 * notification and passes it to startForeground under one fixed id. The notification therefore
 * replaces the previous one instead of stacking. start in the companion launches the service with
 * startForegroundService, which obliges onStartCommand to reach startForeground promptly.
 */
package com.qb.battery.module.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import android.widget.RemoteViews
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.qb.battery.R
import com.qb.battery.module.battery.BatteryCoolingScanActivity
import com.qb.battery.module.battery.BatteryScanActivity
import com.qb.battery.module.boost.ui.PhoneBoostActivity
import com.qb.battery.module.clean.PhoneCleanActivity

/**
 * 常驻通知栏：清理、加速、降温、省电四个快捷入口
 */
class CleanService : Service() {

    /**
     * Binding is not supported; the service is only started.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel whose id already exists does not add a second one, so repeating
            // this on every start is harmless. IMPORTANCE_LOW keeps the notification silent.
            manager.createNotificationChannel(NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW))
        }
        val views = RemoteViews(packageName, R.layout.notification_clean).apply {
            // Request codes 0 to 3 keep the four PendingIntents distinct from one another.
            setOnClickPendingIntent(R.id.tvNotifyClean, shortcut(0, PhoneCleanActivity.createIntent(this@CleanService, true)))
            setOnClickPendingIntent(R.id.tvNotifyBoost, shortcut(1, PhoneBoostActivity.createIntent(this@CleanService, true)))
            setOnClickPendingIntent(R.id.tvNotifyCooling, shortcut(2, BatteryCoolingScanActivity.createIntent(this@CleanService, true)))
            setOnClickPendingIntent(R.id.tvNotifySaving, shortcut(3, BatteryScanActivity.createIntent(this@CleanService, 1)))
        }
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.shape_icon)
            .setCustomContentView(views)
            .setOngoing(true)
            .build()
        // This must follow every startForegroundService launch, or the system stops the app.
        startForeground(NOTIFICATION_ID, notification)
        // START_STICKY lets the system restart the service with a null intent, which is fine here
        // because the intent is never read.
        return START_STICKY
    }

    /**
     * NEW_TASK is needed because the launch comes from outside an activity. UPDATE_CURRENT
     * refreshes the extras of a matching PendingIntent. IMMUTABLE is required when targeting
     * Android 12 and later.
     */
    private fun shortcut(requestCode: Int, intent: Intent): PendingIntent =
        PendingIntent.getActivity(this, requestCode, intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

    companion object {
        const val NOTIFICATION_ID = 1001
        private const val CHANNEL_ID = "clean_service"

        fun start(context: Context) {
            ContextCompat.startForegroundService(context, Intent(context, CleanService::class.java))
        }
    }
}
