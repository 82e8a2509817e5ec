// Stands in for the backend HTTP server (upload and token refresh) on a loopback port, using the
// JDK's com.sun.net.httpserver. Records every request and answers from a per-path script; the last
// scripted answer of a path repeats.
package net.allavan.app.native_.upload

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList

class LoopbackBackend {
    data class Request(val path: String, val authorization: String?, val body: String)

    val requests = CopyOnWriteArrayList<Request>()
    private val script = mutableMapOf<String, MutableList<Pair<Int, String>>>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    init {
        server.createContext("/") { exchange ->
            val path = exchange.requestURI.path
            val body = exchange.requestBody.readBytes().toString(Charsets.ISO_8859_1)
            requests += Request(path, exchange.requestHeaders.getFirst("Authorization"), body)
            val answers = synchronized(script) { script[path] }
            val (status, text) = synchronized(script) {
                when {
                    answers.isNullOrEmpty() -> 404 to ""
                    answers.size == 1 -> answers[0]
                    else -> answers.removeAt(0)
                }
            }
            val bytes = text.toByteArray()
            exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            if (bytes.isNotEmpty()) exchange.responseBody.write(bytes)
            exchange.close()
        }
        server.start()
    }

    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"

    fun answer(path: String, vararg answers: Pair<Int, String>) {
        synchronized(script) { script[path] = answers.toMutableList() }
    }

    fun stop() = server.stop(0)
}
