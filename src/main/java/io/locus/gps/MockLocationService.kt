/*
 * Foreground service that registers GPS and network test providers with LocationManager and feeds
 * them the same fixed coordinate once a second. onStartCommand reads lat and lon from the intent,
 * shows the notification, recreates the providers and starts the tick loop on the main looper.
 * tick calls push and reposts itself while running is true. onDestroy clears running, cancels the
 * pending tick, and disables and removes both providers. Failures in provider setup and in
 * location pushes are swallowed, so the service keeps running even when the system rejects the
 * test providers.
 */
package io.locus.gps

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.location.Criteria
import android.location.Location
import android.location.LocationManager
import android.location.provider.ProviderProperties
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock
import androidx.core.app.NotificationCompat
import java.util.Locale

/**
 * 前台服务：每秒把固定经纬度推送给系统 LocationManager 的测试 provider。
 * 前提是用户已在「开发者选项」里把本应用选为「模拟位置应用」。
 */
class MockLocationService : Service() {

    private val handler = Handler(Looper.getMainLooper())
    private lateinit var lm: LocationManager
    private val providers = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
    private var lat = 0.0
    private var lon = 0.0
    private var running = false

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A missing intent or extra gives 0.0. Each new start command replaces the coordinate and
        // sets the providers up again.
        lat = intent?.getDoubleExtra("lat", 0.0) ?: 0.0
        lon = intent?.getDoubleExtra("lon", 0.0) ?: 0.0
        // Called before any provider work, to meet the foreground requirement that comes with
        // startForegroundService.
        startForeground(1, buildNotification())
        lm = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        setupProviders()
        running = true
        handler.post(tick)
        // START_STICKY asks the system to restart the service if its process is killed.
        return START_STICKY
    }

    private fun setupProviders() {
        // Each provider is removed first, so addTestProvider does not meet a provider left over
        // from an earlier start.
        providers.forEach { p ->
            try { lm.removeTestProvider(p) } catch (_: Exception) {}
            try {
                // Android 12 and later take ProviderProperties constants for power and accuracy.
                // Older versions take Criteria constants in the same argument positions.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    @Suppress("DEPRECATION")
                    lm.addTestProvider(
                        p, false, false, false, false,
                        true, true, true,
                        ProviderProperties.POWER_USAGE_LOW, ProviderProperties.ACCURACY_FINE
                    )
                } else {
                    @Suppress("DEPRECATION")
                    lm.addTestProvider(
                        p, false, false, false, false,
                        true, true, true,
                        Criteria.POWER_LOW, Criteria.ACCURACY_FINE
                    )
                }
                lm.setTestProviderEnabled(p, true)
            } catch (e: SecurityException) {
                // 没有「模拟位置应用」权限时会走这里——需要在开发者选项里选 Locus
            } catch (e: Exception) {}
        }
    }

    private val tick = object : Runnable {
        override fun run() {
            push()
            // Reposting from inside run gives one push per second. Once running is false, the loop
            // stops after the current push.
            if (running) handler.postDelayed(this, 1000)
        }
    }

    /**
     * Each Location gets the current wall-clock time, elapsedRealtimeNanos and accuracy, because
     * LocationManager rejects test locations that lack these fields.
     */
    private fun push() {
        providers.forEach { p ->
            try {
                val loc = Location(p).apply {
                    latitude = lat; longitude = lon
                    accuracy = 1f; altitude = 0.0
                    speed = 0f; bearing = 0f
                    time = System.currentTimeMillis()
                    elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
                    bearingAccuracyDegrees = 0.1f
                    verticalAccuracyMeters = 0.1f
                    speedAccuracyMetersPerSecond = 0.01f
                }
                lm.setTestProviderLocation(p, loc)
            } catch (_: Exception) {}
        }
    }

    private fun buildNotification(): Notification {
        val ch = "locus_mock"
        val nm = getSystemService(NotificationManager::class.java)
        // This runs on every build. Creating a channel whose id already exists adds no second
        // channel.
        nm.createNotificationChannel(NotificationChannel(ch, "模拟定位", NotificationManager.IMPORTANCE_LOW))
        return NotificationCompat.Builder(this, ch)
            .setContentTitle("Locus 模拟定位运行中")
            .setContentText(String.format(Locale.US, "%.5f, %.5f", lat, lon))
            .setSmallIcon(android.R.drawable.ic_menu_mylocation)
            .setOngoing(true)
            .build()
    }

    override fun onDestroy() {
        running = false
        // Needed as well as clearing running, because an already posted tick would otherwise still
        // run once more and push another location.
        handler.removeCallbacks(tick)
        // Errors are ignored, since setup may have failed before these providers were added.
        providers.forEach { p ->
            try { lm.setTestProviderEnabled(p, false) } catch (_: Exception) {}
            try { lm.removeTestProvider(p) } catch (_: Exception) {}
        }
        super.onDestroy()
    }
}
