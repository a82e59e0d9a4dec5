/*
 * Shows an osmdroid map where the user picks a point by tapping it or by typing in a search box,
 * then starts or stops MockLocationService with that point. Every way of choosing a point ends in
 * placeMarker. It stores the point in target, moves the one shared marker and updates the status
 * text. search first tries to read the query as a latitude/longitude pair, and only otherwise asks
 * the platform Geocoder on a background thread, posting the result back through runOnUiThread.
 * startMock reads target, which onCreate sets by placing the start point at launch.
 */
package io.locus.gps

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Geocoder
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import java.util.Locale
import kotlin.concurrent.thread
import org.osmdroid.config.Configuration
import org.osmdroid.events.MapEventsReceiver
import org.osmdroid.tileprovider.tilesource.TileSourceFactory
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.MapEventsOverlay
import org.osmdroid.views.overlay.Marker

class MainActivity : AppCompatActivity() {

    private lateinit var map: MapView
    private var marker: Marker? = null
    /**
     * Last chosen point. startMock reads it and sends it to the service as the lat and lon extras.
     */
    private var target: GeoPoint? = null
    private lateinit var status: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Set before the map view is inflated, so osmdroid tile requests carry the package name as
        // their user agent.
        Configuration.getInstance().userAgentValue = packageName
        setContentView(R.layout.activity_main)

        status = findViewById(R.id.status)
        map = findViewById(R.id.map)
        map.setTileSource(TileSourceFactory.MAPNIK)
        map.setMultiTouchControls(true)

        val start = GeoPoint(22.2820, 114.1588) // 起始：香港中心
        map.controller.setZoom(12.0)
        map.controller.setCenter(start)
        placeMarker(start)

        // 点击地图选点
        map.overlays.add(0, MapEventsOverlay(object : MapEventsReceiver {
            // Returning true consumes the tap. Long presses return false, so they go on to other
            // overlays.
            override fun singleTapConfirmedHelper(p: GeoPoint): Boolean { placeMarker(p); return true }
            override fun longPressHelper(p: GeoPoint): Boolean = false
        }))

        val input = findViewById<EditText>(R.id.input_query)
        findViewById<Button>(R.id.btn_go).setOnClickListener { search(input.text.toString()) }
        // Lets the keyboard's search action run the same search as the Go button. Other editor
        // actions return false and keep their default handling.
        input.setOnEditorActionListener { _, id, _ ->
            if (id == EditorInfo.IME_ACTION_SEARCH) { search(input.text.toString()); true } else false
        }
        findViewById<Button>(R.id.btn_set).setOnClickListener { startMock() }
        findViewById<Button>(R.id.btn_stop).setOnClickListener { stopMock() }
        findViewById<Button>(R.id.btn_dev).setOnClickListener {
            // If the development settings screen cannot be started, it opens the device info
            // screen instead.
            try { startActivity(Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS)) }
            catch (e: Exception) { startActivity(Intent(Settings.ACTION_DEVICE_INFO_SETTINGS)) }
        }

        ensurePerms()
    }

    /**
     * Asks only for permissions not yet granted. POST_NOTIFICATIONS is added only on Android 13
     * and later, where it is a runtime permission. If nothing is missing, no dialog is shown, and
     * no result callback is handled here.
     */
    private fun ensurePerms() {
        val need = mutableListOf(Manifest.permission.ACCESS_FINE_LOCATION)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) need.add(Manifest.permission.POST_NOTIFICATIONS)
        val ask = need.filter { ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED }
        if (ask.isNotEmpty()) ActivityCompat.requestPermissions(this, ask.toTypedArray(), 1)
    }

    /** 既支持输入经纬度（如 22.28,114.16），也支持输入地点名称（走系统地理编码） */
    private fun search(raw: String) {
        val q = raw.trim()
        if (q.isEmpty()) return

        // 1) 经纬度
        val parts = q.split(Regex("[,，\\s]+"))
        // The pattern splits on ASCII commas, full-width commas and whitespace, so "22.28, 114.16"
        // gives the two parts "22.28" and "114.16". Any other number of parts goes to the name
        // lookup.
        if (parts.size == 2) {
            val lat = parts[0].toDoubleOrNull(); val lon = parts[1].toDoubleOrNull()
            // A non-numeric or out-of-range pair does not return here but falls through to the
            // geocoder. For example, "95,10" is looked up as a place name.
            if (lat != null && lon != null && lat in -90.0..90.0 && lon in -180.0..180.0) {
                val p = GeoPoint(lat, lon)
                map.controller.animateTo(p); placeMarker(p); return
            }
        }

        // 2) 地点名称（需要系统地理编码服务）
        status.text = "正在搜索：$q ..."
        // A Geocoder lookup can block on the network, so it runs off the main thread. Every view
        // change goes back through runOnUiThread.
        thread {
            try {
                val g = Geocoder(this, Locale.getDefault())
                @Suppress("DEPRECATION")
                val r = g.getFromLocationName(q, 1)
                runOnUiThread {
                    if (r != null && r.isNotEmpty()) {
                        val a = r[0]; val p = GeoPoint(a.latitude, a.longitude)
                        map.controller.animateTo(p); placeMarker(p)
                    } else {
                        Toast.makeText(this, "没找到该地点，可直接输入『纬度,经度』", Toast.LENGTH_SHORT).show()
                        status.text = "没找到：$q"
                    }
                }
            } catch (e: Exception) {
                // Any exception from the lookup only shows a toast, and the status line keeps its
                // searching message.
                runOnUiThread {
                    Toast.makeText(this, "搜索失败，可直接输入『纬度,经度』", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    private fun placeMarker(p: GeoPoint) {
        target = p
        // The marker is created once and reused, so this method only ever adds one marker overlay.
        if (marker == null) {
            marker = Marker(map).apply { setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM) }
            map.overlays.add(marker)
        }
        marker!!.position = p
        marker!!.title = fmt(p)
        map.invalidate()
        status.text = "已选点：${fmt(p)}\n点『设为定位』开始模拟"
    }

    private fun startMock() {
        // With no chosen point the button does nothing.
        val t = target ?: return
        val i = Intent(this, MockLocationService::class.java)
            .putExtra("lat", t.latitude).putExtra("lon", t.longitude)
        // startForegroundService requires the service to call startForeground soon after it
        // starts, and onStartCommand does so.
        ContextCompat.startForegroundService(this, i)
        status.text = "模拟定位已开启：${fmt(t)}\n" +
            "若系统定位没变，请到『开发者选项 > 选择模拟位置应用』选为 Locus 定位"
    }

    private fun stopMock() {
        stopService(Intent(this, MockLocationService::class.java))
        status.text = "已停止模拟定位"
    }

    /**
     * Locale.US keeps a dot as the decimal separator. For example, latitude 22.282 with longitude
     * 114.1588 gives "22.28200, 114.15880".
     */
    private fun fmt(p: GeoPoint) = String.format(Locale.US, "%.5f, %.5f", p.latitude, p.longitude)

    /**
     * MapView follows the activity lifecycle through these two forwarding calls.
     */
    override fun onResume() { super.onResume(); map.onResume() }
    override fun onPause() { super.onPause(); map.onPause() }
}
