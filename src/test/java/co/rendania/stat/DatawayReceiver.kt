/*
 * Stands in for the dataway in the stat tests. It is an HTTP server on a free loopback port that
 * records each request's body and X-Client-Token. records() splits one body into a JSON object per
 * non-blank line, the format that flushSyncData posts.
 */
package co.rendania.stat

import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import java.io.Closeable
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.Collections

/** A loopback HTTP receiver in the dataway's place: it keeps each POST's body and token, and answers 200. */
class DatawayReceiver : Closeable {
    /**
     * Port 0 lets the system choose a free port, which url reads back.
     */
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    /**
     * These lists are synchronized because the server's thread appends to them while the test
     * reads them.
     */
    val bodies: MutableList<String> = Collections.synchronizedList(mutableListOf())
    val tokens: MutableList<String?> = Collections.synchronizedList(mutableListOf())

    init {
        server.createContext("/") { exchange ->
            bodies += exchange.requestBody.readBytes().toString(Charsets.UTF_8)
            tokens += exchange.requestHeaders.getFirst("X-Client-Token")
            // A length of -1 sends the 200 with no response body.
            exchange.sendResponseHeaders(200, -1)
            exchange.close()
        }
        server.start()
    }

    val url: String
        get() = "http://127.0.0.1:${server.address.port}/"

    fun records(body: Int): List<JSONObject> =
        bodies[body].lines().filter { it.isNotBlank() }.map(::JSONObject)

    override fun close() = server.stop(0)
}
