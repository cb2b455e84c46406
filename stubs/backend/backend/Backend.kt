// Stand-in for the app's backend: a small HTTP server on the JDK's com.sun.net.httpserver that answers the
// customer (/v03/), provider (/vp03/) and building-manager (/vb03/) endpoints from the state it keeps.
package backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer

import org.json.JSONArray
import org.json.JSONObject

import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.ConcurrentHashMap

class Backend(val state: State = State.seeded()) {

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val routes = HashMap<String, (Call) -> JSONObject>()
    private val pages = HashMap<String, (Call) -> String>()

    /** Paths that answer as a server that is down (HTTP 500), each with how often it was asked since. */
    val failing = ConcurrentHashMap<String, Int>()

    val base: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        CustomerApi(this).register()
        ProviderApi(this).register()
        ManagerApi(this).register()
        server.createContext("/") { exchange -> handle(exchange) }
    }

    fun route(path: String, handler: (Call) -> JSONObject) {
        routes[path] = handler
    }

    /** Logout, change password and the notification list, alike for the three roles. */
    fun accountRoutes(base: String, key: String, account: (Call) -> Account) {
        route("$base/logout.php") { call ->
            account(call).apply { token = ""; firebaseToken = "" }
            ok()
        }
        route("$base/change_password.php") { call ->
            val user = account(call)
            if (user.password != call["old_password"]) throw Refused(state.text("wrong_password", call.language))
            user.password = call["new_password"]
            ok()
        }
        route("$base/get_notification.php") { call ->
            val list = JSONArray()
            state.notices[key + account(call).id].orEmpty().forEach {
                list.put(JSONObject().put("title", it.title).put("text", it.text).put("date", it.date)
                    .put("order_id", it.orderId).put("order_title", it.orderTitle))
            }
            ok().put("message", list)
        }
    }

    fun page(path: String, handler: (Call) -> String) {
        pages[path] = handler
    }

    fun start(): Backend {
        server.start()
        return this
    }

    fun stop() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        try {
            val path = exchange.requestURI.path.trimStart('/')
            if (failing.computeIfPresent(path) { _, count -> count + 1 } != null) {
                exchange.sendResponseHeaders(500, -1)
                return
            }
            val image = synchronized(state) { state.files[path.substringAfter('/')] }
            if (exchange.requestMethod == "GET" && image != null) {
                reply(exchange, image.second, image.first)
                return
            }
            val call = Call(state, "http://" + exchange.requestHeaders.getFirst("Host"),
                exchange.requestHeaders.getFirst("Authorization") ?: "",
                exchange.requestHeaders.getFirst("Content-Type") ?: "", exchange.requestBody.readBytes(),
                exchange.requestURI.rawQuery ?: "")
            val page = pages[path]
            if (page != null) {
                reply(exchange, "text/html; charset=utf-8", synchronized(state) { page(call) }.toByteArray(Charsets.UTF_8))
                return
            }
            val handler = routes[path]
            if (handler == null) {
                exchange.sendResponseHeaders(404, -1)
                return
            }
            val answer = synchronized(state) {
                try {
                    handler(call)
                } catch (refused: Refused) {
                    JSONObject().put("error", refused.code).put("message", refused.message)
                }
            }
            reply(exchange, "application/json; charset=utf-8", answer.toString().toByteArray(Charsets.UTF_8))
        } catch (e: Exception) {
            e.printStackTrace()
            exchange.sendResponseHeaders(500, -1)
        } finally {
            exchange.close()
        }
    }

    private fun reply(exchange: HttpExchange, type: String, body: ByteArray) {
        exchange.responseHeaders.add("Content-Type", type)
        exchange.responseHeaders.add("Cache-Control", "no-store")
        exchange.sendResponseHeaders(200, body.size.toLong())
        exchange.responseBody.write(body)
    }
}

class Refused(message: String, val code: String = "1") : Exception(message)

/** One request: its form or multipart fields, its uploaded files and the account its token names. */
class Call(val state: State, val base: String, val token: String, contentType: String, body: ByteArray, query: String) {
    val params = HashMap<String, String>()
    val files = HashMap<String, ByteArray>()

    init {
        if (contentType.startsWith("multipart/form-data")) {
            multipart(contentType.substringAfter("boundary=").trim('"'), body)
        } else {
            form(String(body, Charsets.UTF_8))
        }
        form(query)
    }

    val language: String get() = params["language"]?.takeIf { it == "ar" } ?: "en"

    operator fun get(name: String): String = params[name] ?: throw Refused(state.text("missing", language) + " " + name)

    fun optional(name: String): String = params[name] ?: ""

    fun customer(): Customer = state.customers.firstOrNull { token.isNotEmpty() && it.token == token }
        ?: throw Refused(state.text("session", language), "6")

    fun provider(): Provider = state.providers.firstOrNull { token.isNotEmpty() && it.token == token }
        ?: throw Refused(state.text("session", language), "6")

    fun manager(): Manager = state.managers.firstOrNull { token.isNotEmpty() && it.token == token }
        ?: throw Refused(state.text("session", language), "6")

    private fun form(text: String) {
        for (pair in text.split('&')) {
            if (pair.isEmpty()) continue
            val key = URLDecoder.decode(pair.substringBefore('='), "UTF-8")
            params.putIfAbsent(key, URLDecoder.decode(pair.substringAfter('=', ""), "UTF-8"))
        }
    }

    private fun multipart(boundary: String, body: ByteArray) {
        val text = String(body, Charsets.ISO_8859_1)
        for (part in text.split("--$boundary")) {
            val head = part.substringBefore("\r\n\r\n", "")
            if (!head.contains("Content-Disposition")) continue
            val name = Regex("name=\"([^\"]*)\"").find(head)!!.groupValues[1]
            val content = part.substringAfter("\r\n\r\n").removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1)
            if (head.contains("filename=")) files[name] = content else params[name] = String(content, Charsets.UTF_8)
        }
    }
}

fun ok(): JSONObject = JSONObject().put("error", "0")
