/*
 * Shows the device's machine code with a copy button, checks the stored license at startup and
 * lets the user activate a card number. Both license calls run on background threads and post
 * their results back through runOnUiThread. A successful status or activation opens MainActivity
 * and closes this screen.
 */
package io.locus.gps

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import kotlin.concurrent.thread

class LoginActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        val mc = LicenseManager.machineCode(this)
        findViewById<TextView>(R.id.mc).text = mc
        val msg = findViewById<TextView>(R.id.msg)
        val cardInput = findViewById<EditText>(R.id.card)
        val btn = findViewById<Button>(R.id.activate)

        findViewById<Button>(R.id.copyMc).setOnClickListener {
            val cm = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            cm.setPrimaryClip(ClipData.newPlainText("machine", mc))
            Toast.makeText(this, "机器码已复制", Toast.LENGTH_SHORT).show()
        }

        // 已授权则直接进入
        thread {
            val st = LicenseManager.status(this)
            // A failed status shows its reason unless that reason is empty or contains the
            // empty-card prompt text, so the first screen stays quiet in that case.
            runOnUiThread { if (st.ok) goMain() else if (st.reason.isNotEmpty() && !st.reason.contains("请输入卡号")) msg.text = st.reason }
        }

        btn.setOnClickListener {
            val card = cardInput.text.toString().trim()
            // Empty input is rejected here, before any request is made.
            if (card.isEmpty()) { msg.text = "请输入卡号"; return@setOnClickListener }
            // The button stays disabled while the request runs, which blocks repeated submissions;
            // on failure it is re-enabled and its label restored.
            btn.isEnabled = false
            btn.text = "激活中…"
            msg.text = ""
            thread {
                val r = LicenseManager.activate(this, card)
                runOnUiThread {
                    if (r.ok) { Toast.makeText(this, "激活成功", Toast.LENGTH_SHORT).show(); goMain() }
                    else { msg.text = r.reason; btn.isEnabled = true; btn.text = "激活" }
                }
            }
        }
    }

    fun goMain() {
        startActivity(Intent(this, MainActivity::class.java))
        // finish removes the login screen, so pressing back from MainActivity does not return to
        // it.
        finish()
    }
}
