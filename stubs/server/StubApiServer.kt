// Stand-in of the sticker API server, for runs and tests only (not the real backend).
// A tiny file server on 127.0.0.1 that serves GET /v1/<path> from the files in stubs/api
// (see stubs/api/README.md). Uses only the JDK's com.sun.net.httpserver.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.BindException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

object StubApiServer {
    /** System property the app reads its API base URL from. */
    private const val API_PROPERTY = "stickers.api"

    private val URL_FORM = Regex("""http://127\.0\.0\.1:(\d+)/v1/""")

    /** Each answer waits this long, so a test can watch a download in progress. */
    @Volatile
    var delayMillis = 0L

    private var server: HttpServer? = null
    private var executor: ExecutorService? = null
    private var baseUrl: String? = null

    /**
     * Starts the server (or returns the URL if it already runs), sets the system property
     * `stickers.api` to "http://127.0.0.1:PORT/v1/" and returns that URL. If the property already
     * holds such a URL, the same PORT is bound again; otherwise a free port is taken.
     */
    @Synchronized
    fun start(): String {
        val running = baseUrl
        if (server != null && running != null) return running

        val root = File("stubs/api").canonicalFile
        check(root.isDirectory) { "stub API data directory not found: $root" }

        val wanted = System.getProperty(API_PROPERTY)
            ?.let { URL_FORM.matchEntire(it) }
            ?.groupValues?.get(1)?.toIntOrNull() ?: 0

        val http = bind(wanted)
        val pool = Executors.newFixedThreadPool(4) { task -> Thread(task).apply { isDaemon = true } }
        http.executor = pool
        http.createContext("/v1/") { exchange -> handle(exchange, root) }
        http.start()

        val url = "http://127.0.0.1:${http.address.port}/v1/"
        server = http
        executor = pool
        baseUrl = url
        System.setProperty(API_PROPERTY, url)
        return url
    }

    /** Stops the server at once; later requests fail with connection refused until start(). */
    @Synchronized
    fun stop() {
        server?.stop(0)
        executor?.shutdownNow()
        server = null
        executor = null
        baseUrl = null
    }

    private fun bind(port: Int): HttpServer {
        val address = InetSocketAddress(InetAddress.getByName("127.0.0.1"), port)
        var attempt = 0
        while (true) {
            try {
                return HttpServer.create(address, 0)
            } catch (e: BindException) {
                // Right after stop() the old port may need a moment to be free again.
                if (port == 0 || ++attempt >= 20) throw e
                Thread.sleep(100)
            }
        }
    }

    private fun handle(exchange: HttpExchange, root: File) {
        exchange.use {
            val file = File(root, it.requestURI.path.removePrefix("/v1/"))
            if (!file.isFile) return it.sendResponseHeaders(404, -1)
            Thread.sleep(delayMillis)
            val bytes = file.readBytes()
            it.responseHeaders.set("Content-Type", contentType(file.name))
            it.sendResponseHeaders(200, bytes.size.toLong())
            it.responseBody.write(bytes)
        }
    }

    private fun contentType(name: String): String = when (name.substringAfterLast('.', "").lowercase()) {
        "json" -> "application/json; charset=utf-8"
        "png" -> "image/png"
        "webp" -> "image/webp"
        else -> "application/octet-stream"
    }
}
