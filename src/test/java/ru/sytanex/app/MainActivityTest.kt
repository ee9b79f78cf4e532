package ru.sytanex.app

import android.app.AlertDialog
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.LinearLayout
import android.widget.TextView

import java.io.File

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

class MainActivityTest : StubTest() {
    private lateinit var controller: ActivityController<MainActivity>
    private val main get() = controller.get()
    private val web get() = main.findViewById<WebView>(R.id.web)
    private val bottom get() = main.findViewById<LinearLayout>(R.id.bottom)
    private fun titles() = (0 until bottom.childCount).map { ((bottom.getChildAt(it) as LinearLayout).getChildAt(1) as TextView).text.toString() }

    /** Logged in, the portal started and the stand-in's config applied. */
    private fun started(token: String = loggedIn()): String {
        controller = portal(token)
        until("the stand-in's menu") { titles().contains("Услуги") }
        return token
    }

    @Test
    fun menuItemLoadsItsPageWithTheToken() {
        val token = started()
        val orders = bottom.getChildAt(titles().indexOf("Заказы")) as LinearLayout
        orders.performClick()
        assertEquals("https://portal.example/lk/orders", shadowOf(web).lastLoadedUrl)
        assertEquals(token, shadowOf(web).lastAdditionalHttpHeaders["X-Device-Token"])
        assertEquals(0xFF0F9D58.toInt(), (orders.getChildAt(1) as TextView).currentTextColor)
    }

    @Test
    fun configIsCachedAndABrokenAnswerFallsBack() {
        assertEquals(AppConfig.fallback(), AppConfig.cached(app))
        val loaded = AppConfig.load(app)
        assertEquals("Вход в личный кабинет SytaNex", loaded.loginTitle)
        assertEquals(loaded, AppConfig.cached(app))
        server.config = JSONObject().put("menu", "не список")
        assertEquals(loaded, AppConfig.load(app))
        assertEquals(loaded, AppConfig.cached(app))
        app.getSharedPreferences("sytanex_config", 0).edit().clear().commit()
        assertEquals(AppConfig.fallback(), AppConfig.load(app))
    }

    @Test
    fun changedConfigShowsAfterTheRefreshInterval() {
        started()
        server.config.getJSONArray("menu").getJSONObject(0).put("title", "Домой")
        app.getSharedPreferences("sytanex_config", 0).edit().putLong("at", System.currentTimeMillis() - 31 * 60_000L).commit()
        controller.pause().resume()
        until("the new menu") { titles()[0] == "Домой" }
    }

    @Test
    fun minVersionAllowsOnlyTheUpdate() {
        server.config.put("min_version", 24)
        started()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(main.getString(R.string.update_required), shadowOf(dialog).message.toString())
        assertFalse(shadowOf(dialog).isCancelable)
        assertEquals("Обновить", dialog.getButton(AlertDialog.BUTTON_POSITIVE).text)
        assertFalse(dialog.getButton(AlertDialog.BUTTON_NEGATIVE).isShown)
    }

    /** The offer of 1.3.4, taken. */
    private fun takeTheOffer(meanwhile: () -> Unit = {}) {
        server.config.put("latest_version", 24)
        started()
        meanwhile()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Доступна версия 1.3.4", shadowOf(dialog).title.toString())
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    }

    @Test
    fun latestVersionOffersAnUpdateThatReachesTheInstaller() {
        takeTheOffer()
        until("the installer") { shadowOf(app).peekNextStartedActivity()?.action == Intent.ACTION_VIEW }
        val install = shadowOf(app).nextStartedActivity
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals("content", install.data!!.scheme)
        assertTrue(File(main.cacheDir, "updates/update.apk").readBytes().contentEquals(server.apk))
    }

    @Test
    fun updateWithAWrongHashIsRefused() {
        takeTheOffer { server.apk = "не тот файл".toByteArray() }   // the config's hash is of the bytes before
        until("the refusal") { ShadowToast.getTextOfLatestToast()?.contains("повреждён") == true }
        assertNull(shadowOf(app).nextStartedActivity)
        assertFalse(File(main.cacheDir, "updates/update.apk").exists())
    }

    @Test
    fun logoutPathForgetsTheTokenAtBothEnds() {
        val token = started()
        val logout = object : WebResourceRequest {
            override fun getUrl() = Uri.parse("https://portal.example/lk/logout")
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        assertTrue(shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, logout))
        assertNull(LoginActivity.deviceToken(app))
        assertTrue(main.isFinishing)
        assertEquals(LoginActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        assertEquals(PollService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        until("the token revoked") { token !in server.tokens }
    }

    @Test
    fun resumePollsForNotifications() {
        val token = loggedIn()
        server.notify(token, "Заказ 42", "Передан в доставку", "/lk/orders/42")
        started(token)
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        until("the notification") { nm.allNotifications.size == 1 }
    }

    @Test
    fun bridgeSwitchesTheBackgroundService() {
        started()
        val bridge = shadowOf(web).getJavascriptInterface(MainActivity.BRIDGE) as AppBridge
        bridge.setBackground(false)
        shadowOf(main.mainLooper).idle()
        assertFalse(bridge.isBackground())
        assertEquals(PollService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    }
}
