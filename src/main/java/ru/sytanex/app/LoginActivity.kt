package ru.sytanex.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Html
import android.text.method.LinkMovementMethod
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView

import java.net.HttpURLConnection
import java.net.URL

import kotlin.concurrent.thread

import org.json.JSONObject

/** Вход по номеру телефона: шаг 1 — номер и согласие, шаг 2 — код из сообщения. */
class LoginActivity : Activity() {

    lateinit var smsBtn: Button
    private lateinit var phone: EditText
    private lateinit var code: EditText
    private lateinit var error: TextView
    private var timer: LoginActivitySendCodeTimer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        smsBtn = findViewById(R.id.smsBtn)
        phone = findViewById(R.id.phone)
        code = findViewById(R.id.code)
        error = findViewById(R.id.error)
        val consent = findViewById<CheckBox>(R.id.consent)
        val stepPhone = findViewById<View>(R.id.stepPhone)
        val stepCode = findViewById<View>(R.id.stepCode)
        // показываем сразу из кэша, а свежий конфиг подставляем, когда придёт
        show(AppConfig.cached(this))
        thread { val c = AppConfig.load(this); runOnUiThread { show(c) } }

        findViewById<View>(R.id.send).setOnClickListener {
            when {
                phone.text.isBlank() -> showError("Введите номер телефона")
                !consent.isChecked -> showError("Нужно согласие на обработку персональных данных")
                else -> request(JSONObject().put("action", "send")) {
                    stepPhone.visibility = View.GONE; stepCode.visibility = View.VISIBLE
                    startTimer()
                }
            }
        }
        smsBtn.setOnClickListener { request(JSONObject().put("action", "send").put("channel", "sms")) { startTimer() } }
        findViewById<View>(R.id.changePhone).setOnClickListener {
            timer?.cancel(); error.visibility = View.GONE
            stepCode.visibility = View.GONE; stepPhone.visibility = View.VISIBLE
        }
        findViewById<View>(R.id.verify).setOnClickListener {
            request(JSONObject().put("action", "verify").put("code", code.text.toString().trim())) { j ->
                saveToken(this, j.getString("token"))
                PollService.start(this)
                startActivity(Intent(this, MainActivity::class.java))
                finish()
            }
        }
    }

    override fun onDestroy() { timer?.cancel(); super.onDestroy() }

    private fun show(c: AppConfig) {
        findViewById<TextView>(R.id.title).text = c.loginTitle
        findViewById<TextView>(R.id.subtitle).text = c.loginSubtitle
        findViewById<TextView>(R.id.consentText).apply {
            text = Html.fromHtml("Согласен на <a href=\"${c.policyUrl}\">обработку персональных данных</a>", Html.FROM_HTML_MODE_LEGACY)
            movementMethod = LinkMovementMethod.getInstance()
        }
    }

    private fun showError(text: String) { error.text = text; error.visibility = View.VISIBLE }

    private fun startTimer() {
        smsBtn.isEnabled = false
        timer?.cancel()
        timer = LoginActivitySendCodeTimer(this, 60_000).also { it.start() }
    }

    /** POST на AUTH_PATH с номером телефона; ответ 2xx — в [done], иначе текст ошибки сервера. */
    private fun request(body: JSONObject, done: (JSONObject) -> Unit) {
        body.put("phone", phone.text.toString().trim())
        error.visibility = View.GONE
        val progress = findViewById<View>(R.id.progress).apply { visibility = View.VISIBLE }
        thread {
            var answer: JSONObject? = null
            var message = "Нет связи с сервером"
            try {
                val c = URL(BuildConfig.BASE_URL + BuildConfig.AUTH_PATH).openConnection() as HttpURLConnection
                c.requestMethod = "POST"; c.doOutput = true
                c.connectTimeout = 10000; c.readTimeout = 10000
                c.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                c.outputStream.use { it.write(body.toString().toByteArray()) }
                val ok = c.responseCode in 200..299
                val j = runCatching { JSONObject((if (ok) c.inputStream else c.errorStream).bufferedReader().use { it.readText() }) }
                    .getOrDefault(JSONObject())
                if (ok) answer = j else message = j.optString("error").ifBlank { "Ошибка сервера (${c.responseCode})" }
            } catch (_: Exception) {}
            runOnUiThread {
                progress.visibility = View.GONE
                val a = answer
                if (a != null) done(a) else { showError(message); thread(block = LoginActivityReportTask(message)) }
            }
        }
    }

    companion object {
        private const val PREFS = "sytanex_auth"

        fun deviceToken(ctx: Context): String? =
            ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("token", null)

        fun isLoggedIn(ctx: Context): Boolean = deviceToken(ctx) != null

        /** null — забыть токен (выход). */
        fun saveToken(ctx: Context, token: String?) {
            ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("token", token).apply()
        }
    }
}
