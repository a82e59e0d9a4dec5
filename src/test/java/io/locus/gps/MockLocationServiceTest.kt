/*
 * Starts MockLocationService with "lat" and "lon" extras and checks its foreground notification
 * and the locations it pushes into the GPS and network providers. ShadowTestLocationManager makes
 * a pushed test location visible through getLastKnownLocation and makes enabling a test provider
 * enable it. tick() advances the main looper's clock one second so that pushes scheduled there
 * run, and destroying the service must stop them and disable both providers.
 */
package io.locus.gps

import android.app.Notification
import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MockLocationServiceTest {
    private val lm = RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE) as LocationManager
    private val providers = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)

    /**
     * Calls onCreate then onStartCommand with flags 0 and start id 1, returning the controller so
     * a test can destroy it.
     */
    private fun start(intent: Intent) =
        Robolectric.buildService(MockLocationService::class.java, intent).create().startCommand(0, 1)

    /**
     * idleFor runs every task due within the next second of the looper's virtual clock.
     */
    private fun tick() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

    @Test fun pushesTargetToBothProvidersEverySecond() {
        val service = start(Intent().putExtra("lat", 22.3).putExtra("lon", 114.2)).get()
        val n = shadowOf(service).lastForegroundNotification
        assertEquals("locus_mock", n.channelId)
        assertEquals("Locus 模拟定位运行中", n.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("22.30000, 114.20000", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        // Runs the first push posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle()
        val first = providers.map { lm.getLastKnownLocation(it)!! }
        first.forEach { assertEquals(22.3, it.latitude, 0.0); assertEquals(114.2, it.longitude, 0.0) }
        assertTrue(providers.all { lm.isProviderEnabled(it) })
        tick()
        // A later time on each provider after one second shows the push repeats rather than
        // running once.
        providers.forEachIndexed { i, p -> assertTrue(lm.getLastKnownLocation(p)!!.time > first[i].time) }
    }

    /**
     * Without extras, both coordinates default to 0.0.
     */
    @Test fun missingExtrasPushZero() {
        val n = shadowOf(start(Intent()).get()).lastForegroundNotification
        assertEquals("0.00000, 0.00000", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
    }

    @Test fun destroyStopsPushesAndRemovesProviders() {
        val controller = start(Intent().putExtra("lat", 1.0).putExtra("lon", 2.0))
        tick()
        controller.destroy()
        val last = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER)!!.time
        // Two further seconds must bring no newer GPS fix after destroy.
        tick(); tick()
        assertEquals(last, lm.getLastKnownLocation(LocationManager.GPS_PROVIDER)!!.time)
        assertFalse(providers.any { lm.isProviderEnabled(it) })
    }
}
