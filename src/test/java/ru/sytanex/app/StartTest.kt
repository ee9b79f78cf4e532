/*
 * Tests the app's start in Robolectric against the StubServer that StubTest runs around each test.
 * With no saved token, MainActivity finishes at once and starts LoginActivity. With a token from
 * loggedIn(), it loads the portal page with that token in the X-Device-Token header and starts
 * PollService. A crash.txt left in filesDir is posted to server.errors on the next onCreate and
 * then deleted.
 */
package ru.sytanex.app

import android.webkit.WebView

import java.io.File

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class StartTest : StubTest() {
    @Test
    fun notLoggedInOpensLogin() {
        val main = Robolectric.buildActivity(MainActivity::class.java).create().get()
        assertTrue(main.isFinishing)
        assertEquals(LoginActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    @Test
    fun loggedInShowsPortal() {
        val token = loggedIn()
        val main = portal(token).get()
        val web = shadowOf(main.findViewById<WebView>(R.id.web))
        assertFalse(main.isFinishing)
        assertEquals("https://portal.example/lk", web.lastLoadedUrl)
        assertEquals(token, web.lastAdditionalHttpHeaders["X-Device-Token"])
        assertEquals(PollService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }

    @Test
    fun crashTraceIsPostedAtNextStart() {
        val crash = File(app.filesDir, "crash.txt")
        crash.writeText("v1.3.3 android 35 robolectric\njava.lang.IllegalStateException: boom")
        app.onCreate()   // the next start
        // until() idles the main looper and waits 25 ms between checks, up to 400 tries, so the
        // post has time to reach server.errors before the assertions read it.
        until("the crash report") { server.errors.isNotEmpty() }
        assertFalse(crash.exists())
        assertEquals("android-app", server.errors[0].getString("source"))
        assertTrue(server.errors[0].getString("stack").contains("boom"))
    }
}
