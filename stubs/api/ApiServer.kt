// Small working replacement for the shop's API server, which can't be had here. It serves on a
// free localhost port and keeps its state in memory: GET and PUT print_mode keep auto_print per
// tenant and outlet (false until stored), PUT register_notification records the user id; another
// path answers 404 and a body it can't read 400. Compiled with the tests and the start only.
package stubs.api

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

class ApiServer {
    /** "tenant/outlet" to auto_print */
    val printModes = ConcurrentHashMap<String, Boolean>()

    /** "tenant/outlet" to the registered user id */
    val registrations = ConcurrentHashMap<String, String>()

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    val url get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { exchange -> exchange.use { answer(it) } }
        server.start()
    }

    private fun answer(exchange: HttpExchange) {
        val match = Regex("/api/v1/([^/]+)/favebiz/([^/]+)/(print_mode|register_notification)")
            .matchEntire(exchange.requestURI.path)
        val key = match?.let { "${it.groupValues[1]}/${it.groupValues[2]}" }
        val call = "${exchange.requestMethod} ${match?.groupValues?.get(3)}"
        val (status, body) = try {
            when (call) {
                "GET print_mode" -> 200 to """{"data":{"auto_print":${printModes[key] ?: false}}}"""
                "PUT print_mode" -> {
                    printModes[key!!] = body(exchange).getBoolean("auto_print")
                    200 to "{}"
                }
                "PUT register_notification" -> {
                    registrations[key!!] = body(exchange).getString("user_id")
                    200 to "{}"
                }
                else -> 404 to "{}"
            }
        } catch (e: Exception) {
            400 to "{}"
        }
        val bytes = body.toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun body(exchange: HttpExchange) = JSONObject(exchange.requestBody.readBytes().decodeToString())
}
