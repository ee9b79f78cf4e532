package ru.sytanex.app

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

class ChatViewSendTask(private val token: String, private val chatView: ChatView, private val text: String) : () -> Unit {
  override fun invoke() {
      var failed = false
      try {
        val c = URL("https://api.shop.example/api/v1/app/chat").openConnection() as HttpURLConnection
        c.requestMethod = "POST"
        c.doOutput = true
        c.connectTimeout = 6000
        c.readTimeout = 6000
        c.setRequestProperty("X-Device-Token", token)
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
        // The text is sent form-encoded as a single body field.
        c.outputStream.use { it.write(("body=" + URLEncoder.encode(text, "UTF-8")).toByteArray()) }
        // Reading responseCode completes the request; an error status or an exception sets failed.
        if (c.responseCode !in 200..299) failed = true
      } catch (e: Exception) {
        failed = true
      }
      // При ошибке не теряем сообщение: возвращаем текст в строку ввода.
      if (failed) chatView.post { chatView.input.setText(text) }
      // The chat is reloaded whether or not sending failed.
      chatView.post { chatView.load() }
    }
}
