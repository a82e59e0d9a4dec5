// Stand-in for the licence server behind LicenseManager: HTTPS on localhost with the build's key
// (target/localhost.p12). POST /lic/api/activate reads the JSON body and always refuses with 403
// and {"ok":false,"reason":...}. start() points LicenseManager at it through -Dlic.base.
package stubs

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import org.json.JSONObject
import java.io.FileInputStream
import java.net.InetSocketAddress
import java.security.KeyStore
import java.security.Security
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

object LicenseServerStub {
    private val server: HttpsServer by lazy {
        val pass = "changeit".toCharArray()
        val keys = KeyStore.getInstance("PKCS12")
        FileInputStream("target/localhost.p12").use { keys.load(it, pass) }
        val kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE").apply { init(keys, pass) }
        val tls = SSLContext.getInstance("TLS", "SunJSSE").apply { init(kmf.keyManagers, null, null) }
        // The JDK's TLS classes fail to initialise while Robolectric's Conscrypt provider comes
        // first, so they are initialised once without it.
        val conscrypt = Security.getProvider("Conscrypt")
        Security.removeProvider("Conscrypt")
        try { tls.createSSLEngine() } finally { conscrypt?.let { Security.insertProviderAt(it, 1) } }
        HttpsServer.create(InetSocketAddress("localhost", 0), 0).apply {
            httpsConfigurator = HttpsConfigurator(tls)
            createContext("/lic/api/activate") { ex ->
                val card = JSONObject(ex.requestBody.readBytes().decodeToString()).optString("card")
                val reason = if (card.isEmpty()) "请输入卡号" else "卡号无效或已被使用"
                val body = JSONObject().put("ok", false).put("reason", reason).toString().toByteArray()
                ex.responseHeaders.add("Content-Type", "application/json")
                ex.sendResponseHeaders(403, body.size.toLong())
                ex.responseBody.use { it.write(body) }
            }
            start()
        }
    }

    fun start() = System.setProperty("lic.base", "https://localhost:${server.address.port}/lic")
}
