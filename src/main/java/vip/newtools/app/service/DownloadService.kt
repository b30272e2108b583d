/*
 * Shows the result of the latest download as a notification. A caller passes text to update, which
 * starts this service in the foreground. onStartCommand creates the channel on O and later, posts
 * the notification, detaches it and stops the service. The notification id is fixed, so each new
 * result replaces the one before it.
 */
package vip.newtools.app.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder

import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat

import vip.newtools.app.R

/** 在通知栏显示最近一次下载的结果。 */
class DownloadService : Service() {

    companion object {
        private const val CHANNEL = "downloads"
        private const val EXTRA_TEXT = "text"
        private const val NOTIFICATION_ID = 1

        /** 把结果文字交给服务显示；O 及以上以前台服务启动。 */
        fun update(context: Context, text: String) {
            ContextCompat.startForegroundService(
                context, Intent(context, DownloadService::class.java).putExtra(EXTRA_TEXT, text)
            )
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager::class.java).createNotificationChannel(
                NotificationChannel(CHANNEL, "下载结果", NotificationManager.IMPORTANCE_LOW)
            )
        }
        val notification = NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_download_white)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(intent?.getStringExtra(EXTRA_TEXT))
            .build()
        // startForegroundService in update requires this call soon after start, so it runs even
        // though there is nothing left to do.
        startForeground(NOTIFICATION_ID, notification)
        // 通知留在通知栏，服务本身随即结束。
        ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_DETACH)
        stopSelf(startId)
        // Nothing is pending once it stops, so the system is not asked to restart it.
        return START_NOT_STICKY
    }
}
