/*
 * Drives MainActivity under Robolectric: the map as it opens, picking a point by tap or typed
 * coordinates, place-name search through ShadowBlockingGeocoder, starting and stopping
 * MockLocationService, the developer-settings button, permission requests and lifecycle forwarding
 * to the map. The activity is built lazily from one controller, so the first read of map, status,
 * marker or where runs setup, and the lifecycle test can later drive that same instance. Marker
 * positions are compared as strings rounded to five decimals.
 */
package io.locus.gps

import android.Manifest
import android.content.Intent
import android.location.Address
import android.provider.Settings
import android.view.MotionEvent
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.osmdroid.tileprovider.tilesource.TileSourceFactory
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.MapEventsOverlay
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Overlay
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.ShadowBlockingGeocoder
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Kept as a field so resumeAndPauseReachMap can pause and resume the very activity the getters
     * read.
     */
    private val controller = Robolectric.buildActivity(MainActivity::class.java)
    /**
     * First access runs setup(); asksForMissingPermissionsOnly reads the permission request made
     * by this first launch.
     */
    private val a by lazy { controller.setup().get() }
    private val map get() = a.findViewById<MapView>(R.id.map)
    private val status get() = a.findViewById<TextView>(R.id.status).text.toString()
    /**
     * single() fails if the map holds no marker or more than one.
     */
    private val marker get() = map.overlays.filterIsInstance<Marker>().single()
    /**
     * Locale.US keeps the decimal point fixed; 22.282 and 114.1588 become "22.28200, 114.15880".
     */
    private val where get() = String.format(Locale.US, "%.5f, %.5f", marker.position.latitude, marker.position.longitude)

    /**
     * Clicking btn_go; coordinatesMoveMarkerAndBlankDoesNothing also searches through the
     * keyboard's search action.
     */
    private fun search(q: String) {
        a.findViewById<EditText>(R.id.input_query).setText(q)
        a.findViewById<Button>(R.id.btn_go).performClick()
    }

    /**
     * The map opens with MAPNIK tiles at zoom 12, centred near latitude 22.282, with the marker on
     * the start point and the status naming it.
     */
    @Test fun opensMapAtStartWithOneMarker() {
        assertEquals(TileSourceFactory.MAPNIK, map.tileProvider.tileSource)
        assertEquals(12.0, map.zoomLevelDouble, 0.0)
        assertEquals(22.282, map.mapCenter.latitude, 1e-3)
        assertEquals("22.28200, 114.15880", where)
        assertEquals("已选点：22.28200, 114.15880\n点『设为定位』开始模拟", status)
    }

    @Test fun confirmedTapMovesMarkerAndLongPressDoesNot() {
        // single() fails unless the activity added exactly one MapEventsOverlay.
        val overlay = map.overlays.filterIsInstance<MapEventsOverlay>().single()
        val tap = MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10f, 10f, 0)
        // Projected with the same map projection the overlay uses, so the marker must match it to
        // 1e-9.
        val tapped = map.projection.fromPixels(10, 10)
        assertTrue(overlay.onSingleTapConfirmed(tap, map))
        assertEquals(tapped.latitude, marker.position.latitude, 1e-9)
        assertEquals(tapped.longitude, marker.position.longitude, 1e-9)
        val before = where
        // A long press must leave the marker where the tap put it.
        overlay.onLongPress(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 50f, 50f, 0), map)
        assertEquals(before, where)
    }

    @Test fun coordinatesMoveMarkerAndBlankDoesNothing() {
        val input = a.findViewById<EditText>(R.id.input_query)
        // A full-width comma is accepted as the separator, and search("22.4 114.1") shows a space
        // is too.
        input.setText("22.3，114.2")
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        assertEquals("22.30000, 114.20000", where)
        search("22.4 114.1")
        assertEquals("22.40000, 114.10000", where)
        assertTrue(status.startsWith("已选点：22.40000, 114.10000"))
        // Blank input leaves the marker on the last point.
        search("   ")
        assertEquals("22.40000, 114.10000", where)
    }

    /**
     * "114.16,22.28" is not taken as coordinates here: it goes to the geocoder, whose answer can
     * move the marker to 22.28, 114.16. waitFor is needed because the lookup's result is posted
     * back to the main looper. An empty answer gives a not-found status and toast, and a thrown
     * IOException gives a search-failure toast.
     */
    @Test fun placeNameGoesToGeocoder() {
        ShadowBlockingGeocoder.addresses = listOf(Address(Locale.US).apply { latitude = 22.28; longitude = 114.16 })
        search("114.16,22.28")
        waitFor { where == "22.28000, 114.16000" }
        assertEquals("22.28000, 114.16000", where)
        ShadowBlockingGeocoder.addresses = emptyList()
        search("114.16,22.28")
        waitFor { status == "没找到：114.16,22.28" }
        assertEquals("没找到：114.16,22.28", status)
        assertEquals("没找到该地点，可直接输入『纬度,经度』", ShadowToast.getTextOfLatestToast())
        // The error is set while addresses is still empty, so the failure toast comes from the
        // thrown exception.
        ShadowBlockingGeocoder.error = "offline"
        search("Hong Kong")
        waitFor { ShadowToast.getTextOfLatestToast().startsWith("搜索失败") }
        assertEquals("搜索失败，可直接输入『纬度,经度』", ShadowToast.getTextOfLatestToast())
    }

    /**
     * The service intent carries the chosen point as "lat" and "lon" extras.
     */
    @Test fun setStartsServiceAndStopStopsIt() {
        search("22.3,114.2")
        a.findViewById<Button>(R.id.btn_set).performClick()
        val started = shadowOf(a).nextStartedService
        assertEquals(MockLocationService::class.java.name, started.component!!.className)
        assertEquals(22.3, started.getDoubleExtra("lat", 0.0), 0.0)
        assertEquals(114.2, started.getDoubleExtra("lon", 0.0), 0.0)
        assertTrue(status.startsWith("模拟定位已开启：22.30000, 114.20000\n若系统定位没变"))
        a.findViewById<Button>(R.id.btn_stop).performClick()
        assertEquals(MockLocationService::class.java.name, shadowOf(a).nextStoppedService.component!!.className)
        assertEquals("已停止模拟定位", status)
    }

    @Test fun developerOptionsFallBackToDeviceInfo() {
        val btn = a.findViewById<Button>(R.id.btn_dev)
        btn.performClick()
        // The first click starts development settings, since Robolectric does not check that an
        // intent resolves until checkActivities(true).
        assertEquals(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS, shadowOf(a).nextStartedActivity.action)
        shadowOf(a.application).checkActivities(true)
        // Device info is now the only settings screen registered as resolvable, so the second
        // click must land on it.
        shadowOf(a.packageManager).addResolveInfoForIntent(Intent(Settings.ACTION_DEVICE_INFO_SETTINGS), android.content.pm.ResolveInfo())
        btn.performClick()
        assertEquals(Settings.ACTION_DEVICE_INFO_SETTINGS, shadowOf(a).nextStartedActivity.action)
    }

    /**
     * The first launch asks for fine location and notifications in this order; once both are
     * granted, a fresh launch asks for nothing.
     */
    @Test fun asksForMissingPermissionsOnly() {
        val perms = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS)
        assertArrayEquals(perms, shadowOf(a).lastRequestedPermission.requestedPermissions)
        shadowOf(a.application).grantPermissions(*perms)
        val again = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertNull(shadowOf(again).lastRequestedPermission)
    }

    @Test fun resumeAndPauseReachMap() {
        val calls = mutableListOf<String>()
        // Overlays receive the map's onPause and onResume, so this overlay records whether the
        // activity forwarded its own lifecycle to the map.
        map.overlays.add(object : Overlay() {
            override fun onResume() { calls += "resume" }
            override fun onPause() { calls += "pause" }
        })
        controller.pause().resume()
        assertEquals(listOf("pause", "resume"), calls)
    }
}
