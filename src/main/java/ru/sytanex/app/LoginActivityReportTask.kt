/*
 * Sends a login text to the server as a JSON client-error report by POST, ignoring the response
 * and every failure.
 */
package ru.sytanex.app

import java.net.HttpURLConnection
import java.net.URL

import org.json.JSONObject

class LoginActivityReportTask(private val text: String) : () -> Unit {
  override fun invoke() {
      // Шлём как client-error.
      try {
        val c = URL("https://api.shop.example/api/v1/client-error").openConnection() as HttpURLConnection
        c.requestMethod = "POST"
        c.connectTimeout = 8000
        c.readTimeout = 8000
        c.doOutput = true
        c.setRequestProperty("Content-Type", "application/json")
        // Only the first 250 characters of text follow the fixed prefix in message.
        val json = JSONObject().put("message", "Android вход: " + text.take(250))
          .put("source", "android-login").put("page", "app").toString()
        c.outputStream.use { it.write(json.toByteArray(Charsets.UTF_8)) }
        // Reading responseCode completes the request; its value is not used.
        c.responseCode
      } catch (e: Exception) {
        /* игнорируем */
      }
    }
}
