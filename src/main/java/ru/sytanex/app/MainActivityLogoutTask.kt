/*
 * Posts a logout for this device token to the server, ignoring the result and all errors.
 */
package ru.sytanex.app

import java.net.HttpURLConnection
import java.net.URL

class MainActivityLogoutTask(private val token: String?) : () -> Unit {
    override fun invoke() {
      try {
        val c = URL("https://api.shop.example/api/v1/app/logout").openConnection() as HttpURLConnection
        c.requestMethod = "POST"
        // A null token goes out as an empty header; reading responseCode sends the request.
        c.setRequestProperty("X-Device-Token", token ?: ""); c.connectTimeout = 5000; c.responseCode
      } catch (e: Exception) {}
    }
}
