/*
 * STAND-IN, not part of the app: the firmware download server can't be had here. A small HTTPS
 * file server on 127.0.0.1:443 that lists every file under one folder on an index page
 * (/index.html, one link per file, its path under the folder) and serves those files. The app's
 * URLs stay as they are: the JVM reaches this server through settings only, the hosts file named
 * by -Djdk.net.hosts.file (mapping the host to 127.0.0.1) and the trust store named by
 * -Djavax.net.ssl.trustStore (holding this server's self-signed certificate), both written here.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

class DownloadServerStandIn(private val root: File, host: String) : AutoCloseable {
    private val server: HttpsServer

    init {
        val store = File(System.getProperty("javax.net.ssl.trustStore"))
        val pass = System.getProperty("javax.net.ssl.trustStorePassword")
        if (!store.exists()) {
            val keytool = File(System.getProperty("java.home"), "bin/keytool").path
            val made = ProcessBuilder(
                keytool, "-genkeypair", "-alias", "stand-in", "-keyalg", "RSA", "-keysize", "2048",
                "-validity", "3650", "-dname", "CN=$host", "-ext", "SAN=dns:$host",
                "-storetype", "PKCS12", "-keystore", store.path, "-storepass", pass,
            ).inheritIO().start().waitFor()
            check(made == 0) { "keytool failed" }
        }
        File(System.getProperty("jdk.net.hosts.file")).writeText("127.0.0.1 localhost $host\n")
        val keys = KeyStore.getInstance("PKCS12").apply { store.inputStream().use { load(it, pass.toCharArray()) } }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, pass.toCharArray()) }
        val tls = SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
        server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0)
        server.httpsConfigurator = HttpsConfigurator(tls)
        server.createContext("/") { serve(it) }
        server.start()
    }

    private fun serve(exchange: HttpExchange) {
        val path = URLDecoder.decode(exchange.requestURI.rawPath, "UTF-8").removePrefix("/")
        val file = File(root, path).canonicalFile
        val body = when {
            path == "index.html" -> index()
            file.isFile && file.path.startsWith(root.canonicalPath) -> file.readBytes()
            else -> null
        }
        if (body == null) {
            exchange.sendResponseHeaders(404, -1)
        } else {
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        exchange.close()
    }

    private fun index(): ByteArray = root.walkTopDown().filter { it.isFile }.sorted()
        .joinToString("\n", "<html><body>\n", "\n</body></html>\n") {
            "<a href=\"/${it.relativeTo(root).invariantSeparatorsPath}\">${it.name}</a><br>"
        }.toByteArray()

    override fun close() = server.stop(0)
}
