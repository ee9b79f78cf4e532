package ru.sytanex.app

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.FileProvider

import java.io.File
import java.net.URL
import java.security.DigestInputStream
import java.security.MessageDigest

import kotlin.concurrent.thread

/** Личный кабинет: портал в WebView, нижнее меню из удалённого конфига, чат и обновление. */
class MainActivity : Activity() {

    private lateinit var web: WebView
    private lateinit var chat: ChatView
    private lateinit var bottom: LinearLayout
    private lateinit var offline: View
    private lateinit var progress: View
    private var config = AppConfig.fallback()
    private var current: MenuItem? = null
    private var path: String? = null
    private var loading = false
    private var updateDialog: AlertDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (!LoginActivity.isLoggedIn(this)) {
            startActivity(Intent(this, LoginActivity::class.java)); finish(); return
        }
        setContentView(R.layout.activity_main)
        web = findViewById(R.id.web)
        chat = findViewById(R.id.chat)
        bottom = findViewById(R.id.bottom)
        offline = findViewById(R.id.offline)
        progress = findViewById(R.id.progress)
        web.settings.javaScriptEnabled = true
        web.addJavascriptInterface(AppBridge(this), BRIDGE)
        web.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                if (request.url.path?.endsWith("/logout") != true) return false
                logout(); return true
            }
            override fun onPageStarted(view: WebView, url: String?, favicon: android.graphics.Bitmap?) { progress.visibility = View.VISIBLE }
            override fun onPageFinished(view: WebView, url: String?) { progress.visibility = View.GONE }
            override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                if (request.isForMainFrame) { progress.visibility = View.GONE; offline.visibility = View.VISIBLE }
            }
        }
        chat.onPickImage = {
            startActivityForResult(Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), PICK_IMAGE)
        }
        findViewById<View>(R.id.refresh).setOnClickListener { web.reload() }
        findViewById<View>(R.id.retry).setOnClickListener { path?.let { open(it) } }

        apply(AppConfig.cached(this), intent.getStringExtra(EXTRA_PATH))
        reload()
        PollService.start(this)
        PollWorker.schedule(this)
        if (Build.VERSION.SDK_INT >= 33 &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 2)
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        intent.getStringExtra(EXTRA_PATH)?.let { show(it) }
    }

    override fun onResume() {
        super.onResume()
        if (current?.key == "chat") chat.start()
        thread(block = MainActivityPollRunTask(this))
        if (System.currentTimeMillis() - AppConfig.lastLoaded(this) > config.refreshMinutes * 60_000L) reload()
    }

    override fun onPause() { chat.stop(); super.onPause() }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val uri = data?.data
        if (requestCode == PICK_IMAGE && resultCode == RESULT_OK && uri != null) chat.sendImage(uri)
    }

    /** Конфиг из сети — не с главного потока; применяем, когда вернётся. */
    private fun reload() {
        if (loading) return
        loading = true
        thread { val c = AppConfig.load(this); runOnUiThread { loading = false; if (!isDestroyed) apply(c) } }
    }

    /** Меню, акцент и стартовая страница из конфига; [to] — страница, которую открыть. */
    private fun apply(c: AppConfig, to: String? = null) {
        val onStart = path == null || path == config.startPath
        config = c
        bottom.removeAllViews()
        for (item in c.menu) {
            bottom.addView(LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER; tag = item
                setPadding(0, dp(6), 0, dp(6))
                addView(ImageView(context).apply {
                    setImageResource(resources.getIdentifier("ic_nav_" + item.icon, "drawable", packageName))
                }, LinearLayout.LayoutParams(dp(24), dp(24)))
                addView(TextView(context).apply { text = item.title; textSize = 11f; gravity = Gravity.CENTER })
                setOnClickListener { select(item); if (item.key != "chat") open(item.path) }
            }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        }
        val p = to ?: c.startPath.takeIf { onStart }
        if (p != null && p != path) show(p) else select(c.menu.firstOrNull { it.key == current?.key })
        checkUpdate(c)
    }

    /** Подсвечивает пункт меню цветом акцента; пункт «chat» показывает чат вместо портала. */
    private fun select(item: MenuItem?) {
        current = item
        val accent = Color.parseColor(config.accent)
        for (i in 0 until bottom.childCount) {
            val v = bottom.getChildAt(i) as LinearLayout
            val color = if (v.tag == item) accent else getColor(R.color.nav_item)
            (v.getChildAt(0) as ImageView).setColorFilter(color)
            (v.getChildAt(1) as TextView).setTextColor(color)
        }
        val isChat = item?.key == "chat"
        chat.visibility = if (isChat) View.VISIBLE else View.GONE
        web.visibility = if (isChat) View.GONE else View.VISIBLE
        if (isChat) chat.start() else chat.stop()
    }

    private fun show(p: String) { select(config.menu.firstOrNull { it.path == p }); open(p) }

    private fun open(p: String) {
        path = p
        offline.visibility = View.GONE
        web.loadUrl(config.baseUrl + p, mapOf("X-Device-Token" to (LoginActivity.deviceToken(this) ?: "")))
    }

    private fun logout() {
        thread(block = MainActivityLogoutTask(LoginActivity.deviceToken(this)))
        LoginActivity.saveToken(this, null)
        PollService.stop(this)
        startActivity(Intent(this, LoginActivity::class.java))
        finish()
    }

    private fun checkUpdate(c: AppConfig) {
        if (updateDialog?.isShowing == true) return
        val required = BuildConfig.VERSION_CODE < c.minVersion
        if (!required && BuildConfig.VERSION_CODE >= c.latestVersion) return
        val b = AlertDialog.Builder(this).setCancelable(!required).setPositiveButton("Обновить", null)
        if (required) b.setMessage(getString(R.string.update_required))
        else b.setTitle("Доступна версия ${c.latestName}").setMessage(c.updateNotes).setNegativeButton("Позже", null)
        updateDialog = b.show().also { d ->
            // при обязательном обновлении окно не закрывается: дальше — только обновление
            d.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener { if (!required) d.dismiss(); download(c) }
        }
    }

    /** Качает APK, сверяет SHA-256 (если задан) и открывает установщик пакетов. */
    private fun download(c: AppConfig) {
        Toast.makeText(this, "Загружаем обновление…", Toast.LENGTH_SHORT).show()
        thread {
            val file = File(cacheDir, "updates/update.apk")
            try {
                file.parentFile?.mkdirs()
                val md = MessageDigest.getInstance("SHA-256")   // считаем по ходу загрузки
                DigestInputStream(URL(c.apkUrl).openStream(), md).use { input -> file.outputStream().use { input.copyTo(it) } }
                val sha = md.digest().joinToString("") { "%02x".format(it) }
                if (c.apkSha256.isNotBlank() && !sha.equals(c.apkSha256, ignoreCase = true)) {
                    file.delete()
                    runOnUiThread { Toast.makeText(this, "Файл обновления повреждён, установка отменена", Toast.LENGTH_LONG).show() }
                    return@thread
                }
                val uri = FileProvider.getUriForFile(this, "$packageName.fileprovider", file)
                runOnUiThread {
                    startActivity(Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/vnd.android.package-archive")
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
                }
            } catch (_: Exception) {
                runOnUiThread { Toast.makeText(this, "Не удалось скачать обновление", Toast.LENGTH_LONG).show() }
            }
        }
    }

    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()

    companion object {
        /** Имя моста для JavaScript страниц портала: window.SytaNexApp. */
        const val BRIDGE = "SytaNexApp"
        const val EXTRA_PATH = "path"
        private const val PICK_IMAGE = 1
    }
}
