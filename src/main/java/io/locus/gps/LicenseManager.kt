/*
 * Derives a device-bound machine code, activates a card against a license server over HTTPS POST,
 * and keeps the result in private shared preferences. activate and status both send card, machine
 * and app to the same endpoint through post. On an ok reply they store expires_at and last_ok,
 * which status reads again when the server cannot be reached. localOk checks only the stored
 * values and needs no network.
 */
package io.locus.gps

import android.content.Context
import android.provider.Settings
import org.json.JSONObject
import java.net.URL
import java.security.MessageDigest
import javax.net.ssl.HttpsURLConnection

/**
 * LocusGPS 授权：机器码 + 卡密激活 + 本地离线兜底。
 */
object LicenseManager {
    private const val LIC_BASE = "https://license.example/lic"
    private const val PREF = "locus_lic"
    /**
     * The offline grace window; status multiplies it by 86400 to compare it against seconds.
     */
    private const val GRACE_DAYS = 7L

    /**
     * Hashes ANDROID_ID with SHA-256, formats the digest as uppercase hex and keeps the first 16
     * characters as four groups of four after "LM-". If the ID is null or reading it throws, an
     * empty ID is hashed, so every such device gets the same code.
     */
    fun machineCode(ctx: Context): String {
        val aid = try {
            Settings.Secure.getString(ctx.contentResolver, Settings.Secure.ANDROID_ID) ?: ""
        } catch (e: Exception) { "" }
        val raw = "android:$aid"
        val h = MessageDigest.getInstance("SHA-256").digest(raw.toByteArray())
        val hex = h.joinToString("") { "%02X".format(it) }
        return "LM-" + hex.take(16).chunked(4).joinToString("-")
    }

    private fun prefs(ctx: Context) = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)
    /**
     * Seconds since the epoch; expires_at and last_ok are stored and compared in these units.
     */
    private fun now() = System.currentTimeMillis() / 1000

    /**
     * True only when the stored machine code matches this device and the stored expiry is still
     * ahead; a missing expiry defaults to 0 and fails.
     */
    fun localOk(ctx: Context): Boolean {
        val p = prefs(ctx)
        if (p.getString("machine", "") != machineCode(ctx)) return false
        return p.getLong("expires_at", 0) > now()
    }

    data class Result(val ok: Boolean, val reason: String, val daysLeft: Int, val machine: String, val offline: Boolean = false)

    private fun post(path: String, body: JSONObject): JSONObject {
        /**
         * When the lic.base system property is set, it replaces the built-in base URL.
         */
        val conn = (URL(System.getProperty("lic.base", LIC_BASE) + path).openConnection() as HttpsURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 8000
            readTimeout = 8000
            doOutput = true
            setRequestProperty("Content-Type", "application/json")
        }
        conn.outputStream.use { it.write(body.toString().toByteArray()) }
        val code = conn.responseCode
        /**
         * A non-2xx reply is read from the error stream instead of failing, so callers get the
         * server's JSON reason; a body that is not JSON makes JSONObject throw.
         */
        val text = (if (code in 200..299) conn.inputStream else conn.errorStream)
            .bufferedReader().use { it.readText() }
        return JSONObject(text)
    }

    /**
     * The card is trimmed and upper-cased before sending. On ok, card, machine, expiry and last_ok
     * are saved for localOk and the offline fallback in status. Any exception becomes a failed
     * Result with daysLeft 0.
     */
    fun activate(ctx: Context, card: String): Result {
        val machine = machineCode(ctx)
        val cardClean = card.trim().uppercase()
        return try {
            val r = post("/api/activate",
                JSONObject().put("card", cardClean).put("machine", machine).put("app", "android"))
            if (r.optBoolean("ok")) {
                prefs(ctx).edit()
                    .putString("card", cardClean)
                    .putString("machine", machine)
                    .putLong("expires_at", r.optLong("expires_at"))
                    .putLong("last_ok", now())
                    .apply()
                Result(true, r.optString("message", "激活成功"), r.optInt("days_left"), machine)
            } else {
                Result(false, r.optString("reason", "激活失败"), 0, machine)
            }
        } catch (e: Exception) {
            Result(false, "无法连接授权服务器，请检查网络", 0, machine)
        }
    }

    /**
     * Re-checks the stored card online; on ok it refreshes only expires_at and last_ok, and a
     * rejection leaves the stored data in place.
     */
    fun status(ctx: Context): Result {
        val machine = machineCode(ctx)
        val p = prefs(ctx)
        val card = p.getString("card", "") ?: ""
        return try {
            val r = post("/api/activate",
                JSONObject().put("card", card).put("machine", machine).put("app", "android"))
            if (r.optBoolean("ok")) {
                p.edit().putLong("expires_at", r.optLong("expires_at"))
                    .putLong("last_ok", now()).apply()
                Result(true, "", r.optInt("days_left"), machine)
            } else Result(false, r.optString("reason", "未授权"), 0, machine)
        } catch (e: Exception) {
            // 离线兜底：未到期 + 最近一次联网在宽限期内
            val expires = p.getLong("expires_at", 0)
            val lastOk = p.getLong("last_ok", 0)
            // Example: last_ok 3 days ago with expiry 10 days ahead passes and gives daysLeft 10,
            // because integer division floors partial days; last_ok 8 days ago is 691200 seconds,
            // above the 604800-second limit, and fails.
            if (card.isNotEmpty() && expires > now() && (now() - lastOk) <= GRACE_DAYS * 86400) {
                Result(true, "", ((expires - now()) / 86400).toInt(), machine, true)
            } else {
                Result(false, "需要联网验证授权", 0, machine)
            }
        }
    }
}
