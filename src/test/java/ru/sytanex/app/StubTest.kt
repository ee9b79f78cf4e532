package ru.sytanex.app

import android.Manifest
import android.app.Application
import android.os.Looper

import androidx.startup.InitializationProvider

import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

import ru.sytanex.stubs.StubServer

/** Tests against the stand-in back end, started inside Robolectric so that both ends use its TLS. */
@RunWith(RobolectricTestRunner::class)
abstract class StubTest {
    lateinit var server: StubServer
    val app: Application get() = RuntimeEnvironment.getApplication()

    @Before fun startServer() { server = StubServer().start() }
    @After fun stopServer() { server.stop() }

    /** Lets background threads answer and the main looper run what they post, until [done]. */
    fun until(what: String, done: () -> Boolean) {
        repeat(400) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(25)
        }
        fail("timed out waiting for $what")
    }

    /** A device token that the stand-in accepts, kept as the login keeps it. */
    fun loggedIn(): String {
        val token = "test-token-" + System.nanoTime()
        server.tokens[token] = "+79000000000"
        LoginActivity.saveToken(app, token)
        return token
    }

    /** The portal, started as the device starts it (androidx.startup's provider included). */
    fun portal(token: String = loggedIn()) = Robolectric.buildActivity(MainActivity::class.java).also {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        Robolectric.setupContentProvider(InitializationProvider::class.java, "ru.sytanex.app.androidx-startup")
    }.setup()
}
