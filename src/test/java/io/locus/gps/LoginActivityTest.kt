/*
 * Exercises LoginActivity and LicenseManager under Robolectric against the local HTTPS licence
 * server from LicenseServerStub, which refuses every activation with 403 and a reason. Tests seed
 * the "locus_lic" preferences through storeLicence to stand for an earlier activation, launch the
 * activity, then use waitFor to run the main looper until the background licence call posts its
 * result. Calling unreachable() points lic.base at a dead port, so the offline and no-connection
 * paths can be checked.
 */
package io.locus.gps

import android.content.ClipboardManager
import android.content.Context
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.LicenseServerStub

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {
    /**
     * The tests rely on LoginActivity and LicenseManager reading the same "locus_lic" preferences
     * of this application that storeLicence writes.
     */
    private val ctx: Context = RuntimeEnvironment.getApplication()
    private val prefs get() = ctx.getSharedPreferences("locus_lic", Context.MODE_PRIVATE)
    /**
     * Seconds, the unit the tests use for expires_at and last_ok, so 86400 is one day.
     */
    private val now get() = System.currentTimeMillis() / 1000

    /**
     * Runs before each test and sets lic.base to the local server; a test that calls unreachable()
     * afterwards overrides it.
     */
    @Before fun server() { LicenseServerStub.start() }

    /**
     * Nothing is expected to listen on port 1, so each licence request fails to connect.
     */
    private fun unreachable() = System.setProperty("lic.base", "https://localhost:1/lic")
    /**
     * setup() takes the activity through create, start and resume before returning it, so the
     * launch-time licence check has already begun.
     */
    private fun launch() = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
    private fun LoginActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * nextStartedActivity removes the intent it returns, so a second call on the same activity
     * gives false.
     */
    private fun opensMain(a: LoginActivity): Boolean =
        shadowOf(a).nextStartedActivity?.component?.className == MainActivity::class.java.name

    /**
     * commit() writes synchronously, so a launch right after this call sees the values; the card
     * is always CARD-1.
     */
    private fun storeLicence(machine: String, expiresAt: Long, lastOk: Long) = prefs.edit()
        .putString("card", "CARD-1").putString("machine", machine)
        .putLong("expires_at", expiresAt).putLong("last_ok", lastOk).commit()

    /**
     * The code is "LM-" and four groups of four uppercase hex digits, and a second launch must
     * show the same one.
     */
    @Test fun showsMachineCodeOnLaunch() {
        val a = launch()
        // The start command prints what the login screen shows.
        println("Login screen: mc=${a.text(R.id.mc)} msg=${a.text(R.id.msg)}")
        assertTrue(a.text(R.id.mc).matches(Regex("LM-[0-9A-F]{4}(-[0-9A-F]{4}){3}")))
        assertEquals(a.text(R.id.mc), launch().text(R.id.mc))
    }

    @Test fun copiesMachineCode() {
        val a = launch()
        a.findViewById<Button>(R.id.copyMc).performClick()
        val clip = (ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        assertEquals("machine", clip.description.label)
        assertEquals(a.text(R.id.mc), clip.getItemAt(0).text)
        assertEquals("机器码已复制", ShadowToast.getTextOfLatestToast())
    }

    /**
     * With no stored card, the launch check still leaves the message empty and keeps the screen
     * open; with a card stored, the launch sends it and shows the server's refusal without opening
     * MainActivity.
     */
    @Test fun launchShowsRefusalButNotEmptyCardPrompt() {
        val a = launch()
        // The sleep gives the worker thread time to post, and idle() then runs what it posted.
        Thread.sleep(1500); shadowOf(Looper.getMainLooper()).idle()
        assertEquals("", a.text(R.id.msg))
        assertFalse(a.isFinishing)
        prefs.edit().putString("card", "CARD-1").commit()
        val b = launch()
        waitFor { b.text(R.id.msg).isNotEmpty() }
        assertEquals("卡号无效或已被使用", b.text(R.id.msg))
        assertNull(shadowOf(b).nextStartedActivity)
    }

    /**
     * Checked with no wait, so the empty-card prompt comes from the click handler itself.
     */
    @Test fun activateWithEmptyCardAsksForIt() {
        val a = launch()
        a.findViewById<Button>(R.id.activate).performClick()
        assertEquals("请输入卡号", a.text(R.id.msg))
    }

    @Test fun activateShowsRefusalAndReenablesButton() {
        val a = launch()
        val btn = a.findViewById<Button>(R.id.activate)
        // Surrounding spaces are part of the typed card.
        a.findViewById<EditText>(R.id.card).setText(" abcd-1234 ")
        btn.performClick()
        // Read before the looper runs, so the click disables and relabels the button at once;
        // waitFor then sees it enabled after the refusal arrives.
        assertFalse(btn.isEnabled)
        assertEquals("激活中…", btn.text.toString())
        waitFor { btn.isEnabled }
        assertEquals("卡号无效或已被使用", a.text(R.id.msg))
        assertEquals("激活", btn.text.toString())
        assertFalse(a.isFinishing)
    }

    @Test fun activateWithoutServerSaysNoConnection() {
        unreachable()
        val a = launch()
        // Even with no stored card, an unreachable server makes the launch show this message.
        waitFor { a.text(R.id.msg) == "需要联网验证授权" }
        a.findViewById<EditText>(R.id.card).setText("abcd")
        a.findViewById<Button>(R.id.activate).performClick()
        waitFor { a.findViewById<Button>(R.id.activate).isEnabled }
        // A failed activation connection gets a message of its own, distinct from the launch-time
        // one.
        assertEquals("无法连接授权服务器，请检查网络", a.text(R.id.msg))
    }

    /**
     * With the licence valid 30 days ahead, a last online check 6 days ago lets the offline launch
     * open MainActivity, but 8 days ago does not, so the allowed gap lies between those two ages.
     */
    @Test fun offlineFallbackNeedsRecentOnlineCheck() {
        unreachable()
        val machine = LicenseManager.machineCode(ctx)
        storeLicence(machine, now + 86400 * 30, now - 86400 * 6)
        val a = launch()
        waitFor { a.isFinishing }
        assertTrue(opensMain(a))
        storeLicence(machine, now + 86400 * 30, now - 86400 * 8)
        val b = launch()
        waitFor { b.text(R.id.msg).isNotEmpty() }
        assertEquals("需要联网验证授权", b.text(R.id.msg))
        assertFalse(opensMain(b))
    }

    /**
     * last_ok is 0 throughout, so localOk judges only the machine code and expires_at against the
     * current time.
     */
    @Test fun localOkNeedsThisMachineAndUnexpiredLicence() {
        val machine = LicenseManager.machineCode(ctx)
        storeLicence(machine, now + 60, 0)
        assertTrue(LicenseManager.localOk(ctx))
        storeLicence("LM-0000-0000-0000-0000", now + 60, 0)
        assertFalse(LicenseManager.localOk(ctx))
        // Expired one second ago.
        storeLicence(machine, now - 1, 0)
        assertFalse(LicenseManager.localOk(ctx))
    }
}
