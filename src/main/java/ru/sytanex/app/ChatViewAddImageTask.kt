/*
 * Downloads and decodes an image from imageUrl, then posts to the chat view to show it in iv and
 * scroll to the bottom; failures are ignored.
 */
package ru.sytanex.app

import android.graphics.BitmapFactory
import android.view.View
import android.widget.ImageView
import java.net.URL

class ChatViewAddImageTask(private val imageUrl: String, private val chatView: ChatView, private val iv: ImageView) : () -> Unit {
  override fun invoke() {
      try {
        val bmp = URL(imageUrl).openStream().use { BitmapFactory.decodeStream(it) }
        chatView.post { iv.setImageBitmap(bmp); chatView.scroll.post { chatView.scroll.fullScroll(View.FOCUS_DOWN) } }
      } catch (e: Exception) {}
    }
}
