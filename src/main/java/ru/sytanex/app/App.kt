/*
 * Saves the stack trace of any uncaught exception to a private file and, on the next launch, posts
 * it as JSON to a remote error collector on a background thread. The handler is installed before
 * the saved file is read, so a crash during upload is itself saved for the launch after.
 */
package ru.sytanex.app

import android.app.Application
import kotlin.concurrent.thread

class App : Application() {
    override fun onCreate() {
        super.onCreate()
        // ловим любой «вылет» приложения: сохраняем трейс, а при след. запуске улетает нам
        // на сервер
        val crash = java.io.File(filesDir, "crash.txt")
        // The previous handler is kept and called after writing, so the platform's usual crash
        // handling still runs.
        val prev = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { t, e ->
            try {
                // The first line holds version, SDK level and model, and becomes part of the
                // message; the trace is cut to 2800 characters.
                crash.writeText("v" + BuildConfig.VERSION_NAME + " android " + android.os.Build.VERSION.SDK_INT + " " + android.os.Build.MODEL +
                    "\n" + e.stackTraceToString().take(2800))
            } catch (_: Exception) {}
            prev?.uncaughtException(t, e)
        }
        if (crash.exists()) {
            val trace = try { crash.readText() } catch (_: Exception) { "" }
            // Deleting before the upload means a failed send is not retried.
            crash.delete()
            if (trace.isNotBlank()) thread {   // не в главном потоке — иначе NetworkOnMainThread
                try {
                    val c = java.net.URL("https://crash-collector.example/api/v1/client-error").openConnection() as java.net.HttpURLConnection
                    c.requestMethod = "POST"; c.connectTimeout = 8000; c.readTimeout = 8000
                    c.doOutput = true; c.setRequestProperty("Content-Type", "application/json")
                    c.outputStream.use { o -> o.write(org.json.JSONObject()
                        .put("message", "Android: вылет приложения " + trace.lines().first())
                        .put("source", "android-app").put("stack", trace).put("page", "app")
                        .toString().toByteArray()) }
                    // Reading the response code makes the connection send the request; the value
                    // is ignored.
                    c.responseCode // дёрнуть запрос
                } catch (_: Exception) { }
            }
        }
    }
}
