package ru.sytanex.app

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ImageButton
import android.widget.ImageView

import java.io.File
import java.time.Duration

import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

import ru.sytanex.stubs.texts

@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ChatTest : StubTest() {
    private lateinit var main: MainActivity
    private val chat get() = main.findViewById<ChatView>(R.id.chat)

    /** The portal with the chat chosen in the bottom menu. */
    private fun openChat(): String {
        val token = loggedIn()
        main = portal(token).get()
        all(main.findViewById(R.id.bottom)).first { (it.tag as? MenuItem)?.key == "chat" }.performClick()
        assertEquals(View.VISIBLE, chat.visibility)
        assertEquals(View.GONE, main.findViewById<WebView>(R.id.web).visibility)
        return token
    }

    private fun all(v: View): List<View> = listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { all(v.getChildAt(it)) } else emptyList()

    private fun button(description: String) = all(chat).filterIsInstance<ImageButton>().first { it.contentDescription == description }

    private fun send(text: String) { chat.input.setText(text); button("Отправить").performClick() }

    @Test
    fun sentTextsAndASupportReplyShowWithTheStatus() {
        val token = openChat()
        send("   ")
        send("Где мой заказ?")
        until("my message") { texts(chat).contains("Где мой заказ?") }
        send("Номер 42")
        until("my second message") { texts(chat).contains("Номер 42") && texts(chat).contains("Ждёт ответа") }
        server.reply(token, "Заказ уже в пути")
        shadowOf(main.mainLooper).idleFor(Duration.ofSeconds(4))   // the chat's next poll
        until("the reply") { texts(chat).contains("Заказ уже в пути") && texts(chat).contains("Есть ответ") }
        assertEquals(1, texts(chat).count { it.startsWith("Поддержка · ") })   // the two others are mine
    }

    @Test
    fun failedSendGivesTheTextBack() {
        openChat()
        server.stop()
        send("Не потеряйся")
        until("the text back in the input") { chat.input.text.toString() == "Не потеряйся" }
        server.start()
        server.tokens.clear()   // an error status
        send("Снова")
        until("the text back again") { chat.input.text.toString() == "Снова" }
    }

    @Test
    fun pickedImageIsSentAndShownAsAThumbnail() {
        openChat()
        val file = File(app.cacheDir, "photo.png")
        file.outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        button("Отправить картинку").performClick()
        val pick = shadowOf(main).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        until("the thumbnail") { all(chat).filterIsInstance<ImageView>().any { it !is ImageButton && it.drawable != null } }
    }
}
