/*
 * Stand-in for an Android device, with Robolectric as the host: starts the stand-in back end, lets
 * Robolectric create App, does the device's part of the start (androidx.startup's provider, the
 * launcher's intent, the activity that one starts in place of itself), prints the texts on the
 * screen and writes it to target/screen.png. Run: mvn -q test -Dtest=Launch
 */
package ru.sytanex.stubs

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.startup.InitializationProvider

import java.io.File
import java.time.Duration

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Launch {
    @Test
    fun start() {
        val server = StubServer().start()
        try {
            val app = RuntimeEnvironment.getApplication()
            Robolectric.setupContentProvider(InitializationProvider::class.java, "${app.packageName}.androidx-startup")
            var activity = launch(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
            while (activity.isFinishing) activity = launch(shadowOf(app).nextStartedActivity ?: break)
            // the config is fetched off the main thread: give it a moment and let the main looper settle
            repeat(40) { Thread.sleep(50); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)) }
            val screen = activity.window.decorView
            println("Screen: ${activity.javaClass.simpleName}")
            texts(screen).forEach { println("  $it") }
            val bmp = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
            screen.draw(Canvas(bmp))
            File("target/screen.png").outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Picture: target/screen.png")
        } finally {
            server.stop()
        }
    }

    @Suppress("UNCHECKED_CAST")
    private fun launch(intent: Intent): Activity {
        val c = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).create()
        // as on a device, an activity that finishes in onCreate goes no further
        if (!c.get().isFinishing) c.start().postCreate(null).resume().visible()
        return c.get()
    }
}

/** The texts of the shown TextViews (buttons and fields included) under [v], in screen order. */
fun texts(v: View): List<String> = when {
    v.visibility != View.VISIBLE -> emptyList()
    v is TextView -> listOf(v.text.ifEmpty { v.hint ?: "" }.toString()).filter { it.isNotBlank() }
    v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
    else -> emptyList()
}
