// Base of the stand-in servers (stubs/standin): the services the SDK talks to can't be had here,
// so each gets a small working replacement on 127.0.0.1, on a port the system picks.
package standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress

abstract class StandInServer {
    private val server: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    /** The base URL, e.g. http://127.0.0.1:40123 */
    val url: String get() = "http://127.0.0.1:${server.address.port}"

    /** Answers one request; [reply] sends the response. */
    protected abstract fun handle(exchange: HttpExchange)

    fun start(): StandInServer {
        server.createContext("/") { exchange ->
            try {
                handle(exchange)
            } catch (e: Exception) {
                reply(exchange, 500, "text/plain", e.toString())
            } finally {
                exchange.close()
            }
        }
        server.start()
        return this
    }

    fun stop() = server.stop(0)

    protected fun reply(exchange: HttpExchange, status: Int, contentType: String, body: String) {
        val bytes = body.toByteArray()
        exchange.responseHeaders.set("Content-Type", contentType)
        exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) exchange.responseBody.use { it.write(bytes) }
    }
}
