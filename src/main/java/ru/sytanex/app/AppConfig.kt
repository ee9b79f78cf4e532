/*
 * Holds the app's remote settings and decides where they come from: a network response, a copy
 * saved in SharedPreferences, or a built-in default. load fetches the JSON and parses it before
 * saving the raw body with a timestamp, so the saved copy is always one that parsed. cached reads
 * that copy without touching the network. Both fall back to the same defaults when nothing usable
 * is stored.
 */
package ru.sytanex.app

import android.content.Context
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

data class AppConfig(
    val baseUrl: String,
    val startPath: String,
    val minVersion: Int,
    val policyUrl: String,
    val menu: List<MenuItem>,
    val latestVersion: Int = 1,
    val latestName: String = "",
    val apkUrl: String = "",
    val updateNotes: String = "",
    val apkSha256: String = "",   // для проверки целостности скачанного APK
    val pollSeconds: Int = 90,    // интервал опроса в секундах (из конфига ограничивается 30..600)
    val refreshMinutes: Int = 30, // интервал фонового обновления в минутах
    val accent: String = "#0F9D58",
    val loginTitle: String = "Вход в личный кабинет",
    val loginSubtitle: String = "Введите номер мобильного телефона, мы отправим код по SMS",
) {
    companion object {
        /**
         * Preferences file shared by cached, lastLoaded and load: key "json" holds the raw
         * response body and "at" holds the save time.
         */
        private const val PREFS = "sytanex_config"

        /**
         * Builds a new instance on every call with five menu items; fields from latestVersion
         * onward take the constructor defaults.
         */
        fun fallback() = AppConfig(
            baseUrl = "https://portal.example",
            startPath = "/lk",
            minVersion = 1,
            policyUrl = "https://company.example/privacy/",
            menu = listOf(
                MenuItem("home", "Главная", "home", "/lk"),
                MenuItem("orders", "Заказы", "orders", "/lk/orders"),
                MenuItem("chat", "Чат", "chat", "/lk/support"),
                MenuItem("notifications", "Уведомления", "bell", "/lk/notifications"),
                MenuItem("profile", "Профиль", "profile", "/lk/profile"),
            ),
        )

        /**
         * Выбор конфига для ЗАПУСКА: что показать мгновенно, не дожидаясь сети.
         * Закэшированный, а при его отсутствии или ошибке разбора — встроенный fallback.
         * Чистое чтение кэша, без сетевых вызовов → не блокирует старт.
         */
        fun cached(context: Context): AppConfig {
            val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            // The return inside runCatching leaves cached with the parsed copy; if parse throws,
            // the error is swallowed and control reaches the fallback.
            prefs.getString("json", null)?.let { runCatching { return parse(it) } }
            return fallback()
        }

        /** Время последней успешной загрузки конфига (epoch ms, 0 — ещё не было). */
        fun lastLoaded(context: Context): Long =
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getLong("at", 0L)

        /**
         * Загрузка конфига из сети (не с главного потока): ответ кэшируется,
         * при ошибке используется кэш, а без него — fallback.
         */
        fun load(context: Context): AppConfig {
            val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            try {
                // A non-2xx status makes inputStream throw, and a slow server hits the 6000 ms
                // connect or read limit; both land in the catch below.
                val conn = URL("https://portal.example/api/v1/app/config").openConnection() as HttpURLConnection
                conn.connectTimeout = 6000
                conn.readTimeout = 6000
                val body = conn.inputStream.bufferedReader().use { it.readText() }
                val config = parse(body)   // битый ответ не должен затирать кэш
                prefs.edit().putString("json", body).putLong("at", System.currentTimeMillis()).apply()
                return config
            } catch (e: Exception) {
                // The catch also receives JSONException from parse, so a malformed response falls
                // back to the last saved body.
                prefs.getString("json", null)?.let { runCatching { return parse(it) } }
            }
            return fallback()
        }

        private fun parse(body: String): AppConfig {
            val json = JSONObject(body)
            // getJSONArray throws when "menu" is missing or not an array, and getString does the
            // same for key, title and path, so these are required; a missing icon becomes an empty
            // string.
            val arr = json.getJSONArray("menu")
            val menu = (0 until arr.length()).map { i ->
                val item = arr.getJSONObject(i)
                MenuItem(
                    key = item.getString("key"),
                    title = item.getString("title"),
                    icon = item.optString("icon"),
                    path = item.getString("path"),
                )
            }
            return AppConfig(
                baseUrl = json.optString("base_url", "https://portal.example"),
                startPath = json.optString("start_path", "/lk"),
                minVersion = json.optInt("min_version", 1),
                policyUrl = json.optString("policy_url"),
                menu = menu,
                latestVersion = json.optInt("latest_version", 1),
                latestName = json.optString("latest_name"),
                apkUrl = json.optString("apk_url"),
                updateNotes = json.optString("update_notes"),
                apkSha256 = json.optString("apk_sha256"),
                pollSeconds = json.optInt("poll_seconds", 90).coerceIn(30, 600),
                refreshMinutes = json.optInt("refresh_minutes", 30),
                accent = json.optJSONObject("theme")?.optString("accent")?.takeIf { it.isNotBlank() } ?: "#0F9D58",
                loginTitle = json.optJSONObject("texts")?.optString("login_title")?.takeIf { it.isNotBlank() }
                    ?: "Вход в личный кабинет",
                loginSubtitle = json.optJSONObject("texts")?.optString("login_subtitle")?.takeIf { it.isNotBlank() }
                    ?: "Введите номер мобильного телефона, мы отправим код по SMS",
            )
        }
    }
}
