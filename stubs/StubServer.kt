/*
 * Stand-in for the app's back end (portal config, phone login, support chat, notifications, logout,
 * client-error collector). Not the real servers: one in-memory HTTPS server on 127.0.0.1:443 that
 * answers every host the app names (stubs/hosts points them here) by path. Its certificate is made
 * by keytool at build time (target/tls); the codes it issues are printed to its log, standing in
 * for message and SMS delivery. Support's side is its methods reply(), close() and notify().
 */
package ru.sytanex.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer

import java.io.File
import java.net.InetSocketAddress
import java.net.URL
import java.net.URLDecoder
import java.security.KeyStore
import java.security.MessageDigest
import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.Date
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

import org.json.JSONArray
import org.json.JSONObject

class StubServer {
    private class Chat { val messages = mutableListOf<JSONObject>(); var status: String? = null }

    /** Данные конфига (stubs/config.json); apk_sha256 считается по отдаваемому [apk]. */
    var config = JSONObject(File("stubs/config.json").readText())
    var apk: ByteArray = File("target/app.ap_").readBytes()
    val codes = mutableMapOf<String, String>()          // телефон -> выданный код
    val tokens = mutableMapOf<String, String>()         // токен устройства -> телефон
    val errors = mutableListOf<JSONObject>()            // присланные client-error
    private val chats = mutableMapOf<String, Chat>()
    private val notices = mutableMapOf<String, MutableList<JSONObject>>()
    private val images = mutableMapOf<Int, ByteArray>()
    private var lastId = 0
    private val random = SecureRandom()
    private lateinit var server: HttpsServer

    fun start(): StubServer {
        // the keystore that the build made and the runs trust
        val pass = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray()
        val keys = KeyStore.getInstance("PKCS12")
        File(System.getProperty("javax.net.ssl.trustStore")).inputStream().use { keys.load(it, pass) }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, pass) }
        val ssl = SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
        server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0)
        server.httpsConfigurator = HttpsConfigurator(ssl)
        server.executor = Executors.newCachedThreadPool()
        server.createContext("/") { ex -> ex.use { handle(it) } }
        server.start()
        return this
    }

    fun stop() = server.stop(0)

    /** Ответ оператора поддержки: сообщение в чат и уведомление на устройство. */
    @Synchronized fun reply(token: String, text: String) {
        chat(token).apply { messages += message(false, text, null); status = "answered" }
        notify(token, "Ответ поддержки", text, "/lk/support")
    }

    @Synchronized fun close(token: String) { chat(token).status = "closed" }

    @Synchronized fun notify(token: String, title: String, body: String, path: String) {
        notices.getOrPut(token) { mutableListOf() } +=
            JSONObject().put("id", ++lastId).put("title", title).put("body", body).put("path", path)
    }

    private fun chat(token: String) = chats.getOrPut(token) { Chat() }

    private fun message(mine: Boolean, body: String, image: String?) = JSONObject().put("id", ++lastId)
        .put("mine", mine).put("body", body).put("at", SimpleDateFormat("yyyy-MM-dd HH:mm").format(Date()))
        .put("image_url", image ?: JSONObject.NULL)

    @Synchronized private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path
        val body = ex.requestBody.readBytes()
        val token = ex.requestHeaders.getFirst("X-Device-Token")?.takeIf { it in tokens }
        val after = Regex("after=(\\d+)").find(ex.requestURI.query ?: "")?.groupValues?.get(1)?.toInt() ?: 0
        println("[stub] ${ex.requestMethod} ${ex.requestHeaders.getFirst("Host")}$path")
        when {
            path == "/api/v1/app/config" -> json(ex, 200, JSONObject(config.toString()).put("apk_sha256", sha256(apk)))
            path == URL(config.optString("apk_url", "https://x/none")).path -> send(ex, 200, "application/vnd.android.package-archive", apk)
            path == "/api/v1/app/auth" -> auth(ex, JSONObject(String(body)))
            path == "/api/v1/client-error" -> { errors += JSONObject(String(body)); json(ex, 200, JSONObject().put("ok", true)) }
            path.startsWith("/api/v1/app/chat/image/") ->
                images[path.substringAfterLast('/').toIntOrNull()]?.let { send(ex, 200, "image/jpeg", it) } ?: json(ex, 404, error("Нет такой картинки"))
            token == null -> json(ex, 401, error("Устройство не авторизовано"))
            path == "/api/v1/app/logout" -> { tokens.remove(token); json(ex, 200, JSONObject().put("ok", true)) }
            path == "/api/v1/app/notifications" ->
                json(ex, 200, JSONObject().put("notifications", JSONArray(notices[token].orEmpty().filter { it.getInt("id") > after })))
            path == "/api/v1/app/chat" && ex.requestMethod == "GET" -> {
                val c = chat(token)
                json(ex, 200, JSONObject().put("messages", JSONArray(c.messages.filter { it.getInt("id") > after }))
                    .put("status", c.status ?: JSONObject.NULL))
            }
            path == "/api/v1/app/chat" -> {
                val type = ex.requestHeaders.getFirst("Content-Type") ?: ""
                val m = if (type.startsWith("multipart/")) {
                    val image = multipartPart(body, type.substringAfter("boundary=")) ?: return json(ex, 400, error("Нет картинки"))
                    message(true, "", null).also { m ->
                        images[m.getInt("id")] = image
                        m.put("image_url", "https://api.helpdesk.example/api/v1/app/chat/image/${m.getInt("id")}")
                    }
                } else {
                    val text = form(String(body))["body"].orEmpty().trim()
                    if (text.isEmpty()) return json(ex, 400, error("Пустое сообщение"))
                    message(true, text, null)
                }
                chat(token).apply { messages += m; if (status != "closed") status = "open" }
                json(ex, 200, JSONObject().put("ok", true).put("id", m.getInt("id")))
            }
            else -> json(ex, 404, error("Нет такого пути"))
        }
    }

    private fun auth(ex: HttpExchange, req: JSONObject) {
        val phone = req.optString("phone").filter { it.isDigit() || it == '+' }
        if (phone.isEmpty()) return json(ex, 400, error("Укажите номер телефона"))
        when (req.optString("action")) {
            "send" -> {
                val code = "%04d".format(random.nextInt(10000))
                codes[phone] = code
                println("[stub] код для $phone (${req.optString("channel", "сообщение")}): $code")
                json(ex, 200, JSONObject().put("ok", true))
            }
            "verify" -> {
                if (codes[phone] == null || codes[phone] != req.optString("code")) return json(ex, 400, error("Неверный код"))
                codes.remove(phone)
                val token = ByteArray(16).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }
                tokens[token] = phone
                json(ex, 200, JSONObject().put("token", token))
            }
            else -> json(ex, 400, error("Неизвестное действие"))
        }
    }

    private fun error(text: String) = JSONObject().put("error", text)

    private fun json(ex: HttpExchange, status: Int, j: JSONObject) =
        send(ex, status, "application/json; charset=utf-8", j.toString().toByteArray())

    private fun send(ex: HttpExchange, status: Int, type: String, bytes: ByteArray) {
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }

    private fun form(s: String) = s.split('&').filter { '=' in it }
        .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }

    /** Содержимое первой части multipart/form-data (заголовки части отброшены). */
    private fun multipartPart(body: ByteArray, boundary: String): ByteArray? {
        val text = String(body, Charsets.ISO_8859_1)   // байт в символ: индексы совпадают
        val start = text.indexOf("\r\n\r\n").takeIf { it >= 0 } ?: return null
        val end = text.indexOf("\r\n--$boundary", start).takeIf { it >= 0 } ?: return null
        return body.copyOfRange(start + 4, end)
    }

    private fun sha256(b: ByteArray) = MessageDigest.getInstance("SHA-256").digest(b).joinToString("") { "%02x".format(it) }
}
