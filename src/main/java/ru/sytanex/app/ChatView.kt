/*
 * Builds a support-chat screen as a vertical layout: a header with a status pill, a scrolling
 * message list and a composer bar with image and send buttons. start() posts a self-repeating
 * main-thread runnable that calls load() every 4 seconds until stop() removes it. load() fetches
 * messages newer than lastId on a worker thread and hands the parsed JSON to the UI thread, where
 * add() builds bubbles and advances lastId. Text sends and image thumbnails run through task
 * objects on background threads, while sendImage() downsamples, JPEG-encodes and uploads a picked
 * image as multipart, then calls load(). load(), send() and sendImage() each return without doing
 * anything when no device token is available.
 */
package ru.sytanex.app

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.media.RingtoneManager
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.text.util.Linkify
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL

import kotlin.concurrent.thread
import kotlin.math.max
import kotlin.math.min

import org.json.JSONObject

/**
 * Chat with support, authenticated with the device token. A light poll picks up
 * replies and the open/answered/closed state; a soft chime announces new
 * incoming replies.
 */
class ChatView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {

    val scroll = ScrollView(context)
    private val list = LinearLayout(context)
    private val empty = TextView(context)
    val input = EditText(context)
    private val statusView = TextView(context)
    /**
     * Highest message id rendered so far. It is sent as the after= query so the server can return
     * only newer messages, and add() drops any id not above it, so overlapping or repeated poll
     * responses add nothing twice. It is written only in add() on the UI thread.
     */
    private var lastId = 0
    /**
     * Stays false until the first poll is rendered, so loading the existing history never plays
     * the chime.
     */
    private var loadedOnce = false
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Each run reschedules itself, so one post gives a poll every 4000 ms. load() returns as soon
     * as it starts its thread, so the loop does not wait for the network and requests can overlap;
     * the id check in add() absorbs duplicate results.
     */
    private val tick = object : Runnable { override fun run() { load(); handler.postDelayed(this, 4000) } }

    init {
        orientation = VERTICAL
        setBackgroundColor(Color.parseColor("#F4F8F5"))

        // header with live status pill
        val head = LinearLayout(context).apply {
            orientation = HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            setBackgroundColor(Color.WHITE); setPadding(dp(14), dp(9), dp(14), dp(9))
        }
        head.addView(TextView(context).apply {
            text = "Чат с поддержкой"; textSize = 15f
            setTextColor(Color.parseColor("#122016")); typeface = Typeface.DEFAULT_BOLD
        }, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        // Hidden until a poll returns one of the known status values.
        statusView.apply {
            textSize = 12f; setTextColor(Color.parseColor("#3454B4"))
            background = round("#E8EEFB", 99f); setPadding(dp(10), dp(4), dp(10), dp(4))
            visibility = View.GONE
        }
        head.addView(statusView)
        addView(head, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))

        // message list
        list.orientation = VERTICAL; list.setPadding(dp(10), dp(8), dp(10), dp(8))
        empty.apply {
            text = "Напишите нам — ответим в рабочее время."; gravity = Gravity.CENTER
            setTextColor(Color.parseColor("#4B5C50")); textSize = 13f
            setPadding(0, dp(40), 0, 0)
        }
        // Placeholder shown only until the first bubble arrives; add() removes it.
        list.addView(empty)
        scroll.addView(list)
        // Zero height with weight 1 makes the list take all space left between the header and the
        // composer.
        addView(scroll, LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f))

        // composer
        val bar = LinearLayout(context).apply {
            orientation = HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            setBackgroundColor(Color.WHITE); setPadding(dp(8), dp(6), dp(8), dp(6))
        }
        input.apply {
            hint = "Ваше сообщение"; maxLines = 4; textSize = 14f
            background = round("#FFFFFF", 99f, "#DFE8E2")
            setPadding(dp(14), dp(7), dp(14), dp(7))
            imeOptions = EditorInfo.IME_ACTION_SEND; inputType = InputType.TYPE_CLASS_TEXT or
                InputType.TYPE_TEXT_FLAG_CAP_SENTENCES or InputType.TYPE_TEXT_FLAG_MULTI_LINE
        }
        val attach = ImageButton(context).apply {
            setImageResource(android.R.drawable.ic_menu_gallery); setColorFilter(Color.parseColor("#4B5C50"))
            background = null; contentDescription = "Отправить картинку"
            // The tap does nothing while onPickImage is unset.
            setOnClickListener { onPickImage?.invoke() }
        }
        bar.addView(attach, LayoutParams(dp(38), dp(38)).apply { rightMargin = dp(4) })
        bar.addView(input, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        bar.addView(ImageButton(context).apply {
            setImageResource(android.R.drawable.ic_menu_send); setColorFilter(Color.WHITE)
            background = round("#0F9D58", 99f); contentDescription = "Отправить"
            setOnClickListener { send() }
        }, LayoutParams(dp(38), dp(38)).apply { leftMargin = dp(6) })
        addView(bar, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
    }

    /** Provided by the host activity so ChatView can launch the system picker. */
    var onPickImage: (() -> Unit)? = null

    /**
     * Removing pending callbacks first keeps a repeated start() from running two poll loops;
     * post() triggers the first load immediately.
     */
    fun start() { handler.removeCallbacks(tick); handler.post(tick) }
    fun stop() { handler.removeCallbacks(tick) }

    /**
     * Truncates, not rounds: at density 2.75, dp(14) = 38.5 becomes 38 px.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()
    private fun round(color: String, radius: Float, stroke: String? = null) =
        GradientDrawable().apply {
            // The radius also passes through dp(); 99 dp is more than half the height of these
            // controls, which gives them fully rounded ends.
            setColor(Color.parseColor(color)); cornerRadius = dp(radius.toInt()).toFloat()
            if (stroke != null) setStroke(dp(1), Color.parseColor(stroke))
        }

    private fun ding() {
        // Any failure to get or play the notification sound is swallowed, so a missing ringtone
        // never breaks a poll.
        try { RingtoneManager.getRingtone(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))?.play() } catch (_: Exception) {}
    }

    fun load() {
        val token = LoginActivity.deviceToken(context) ?: return
        thread {
            try {
                val conn = URL("https://api.helpdesk.example/api/v1/app/chat?after=$lastId").openConnection() as HttpURLConnection
                conn.setRequestProperty("X-Device-Token", token)
                conn.connectTimeout = 6000; conn.readTimeout = 6000
                // A non-200 reply leaves the view unchanged; the next tick simply tries again.
                if (conn.responseCode != 200) return@thread
                val j = JSONObject(conn.inputStream.bufferedReader().use { it.readText() })
                // Parse the JSON here (background thread) but build the Views
                // only in the post{} below, on the UI thread.
                val arr = j.getJSONArray("messages")
                // A null or unknown status maps to no label below, which hides the pill.
                val status = if (j.isNull("status")) null else j.getString("status")
                post {
                    var incoming = false
                    for (i in 0 until arr.length()) {
                        val m = arr.getJSONObject(i)
                        // The check runs before add() raises lastId for this message, so only
                        // support messages not yet shown count as incoming.
                        if (!m.getBoolean("mine") && m.getInt("id") > lastId) incoming = true
                        add(m.getInt("id"), m.getBoolean("mine"), m.getString("body"), m.getString("at"),
                            if (m.isNull("image_url")) null else m.getString("image_url"))
                    }
                    // Example: the first poll with ten support messages stays silent. A later poll
                    // with one new support reply chimes. The user's own messages never do.
                    if (incoming && loadedOnce) ding()
                    loadedOnce = true
                    statusView.apply {
                        val label = mapOf("open" to "Ждёт ответа", "answered" to "Есть ответ", "closed" to "Закрыто")[status]
                        visibility = if (label != null) View.VISIBLE else View.GONE
                        text = label
                    }
                    // Posted to the ScrollView so the scroll happens after layout has measured the
                    // new bubbles.
                    if (arr.length() > 0) scroll.post { scroll.fullScroll(View.FOCUS_DOWN) }
                }
            } catch (_: Exception) {}
        }
    }

    private fun add(id: Int, mine: Boolean, body: String, at: String, imageUrl: String? = null) {
        // Out-of-order or already-shown ids are ignored, which keeps lastId monotonic.
        if (id <= lastId) return
        lastId = id
        // The parent check makes this removal happen only once.
        if (empty.parent != null) list.removeView(empty)
        val bubble = LinearLayout(context).apply {
            orientation = VERTICAL
            background = round(if (mine) "#0F9D58" else "#FFFFFF", 18f)
            setPadding(dp(11), dp(6), dp(11), dp(5))
            elevation = dp(1).toFloat()
        }
        // Images are optional, and an image message may carry an empty body, in which case only
        // the picture and time line are shown.
        imageUrl?.let { url ->
            val iv = ImageView(context).apply {
                adjustViewBounds = true; maxHeight = dp(220); maxWidth = dp(240)
                scaleType = ImageView.ScaleType.FIT_CENTER
                // Tapping hands the full image URL to whatever app handles ACTION_VIEW.
                setOnClickListener { it.context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
            }
            bubble.addView(iv, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
            // Load the thumbnail off the UI thread.
            thread(block = ChatViewAddImageTask(url, this, iv))
        }
        if (body.isNotEmpty()) bubble.addView(TextView(context).apply {
            text = body; textSize = 14f
            setTextColor(if (mine) Color.WHITE else Color.parseColor("#122016"))
            autoLinkMask = Linkify.WEB_URLS                   // make URLs tappable
            setLinkTextColor(if (mine) Color.WHITE else Color.parseColor("#0F9D58"))
            setTextIsSelectable(true)
        })
        bubble.addView(TextView(context).apply {
            // Only the last five characters of the timestamp are shown; an "at" ending in "14:05"
            // displays as 14:05.
            text = (if (mine) "" else "Поддержка · ") + at.takeLast(5)
            textSize = 11f; setTextColor(Color.parseColor(if (mine) "#CFF0DD" else "#7A8A80"))
            setPadding(0, dp(3), 0, 0)
        })
        list.addView(bubble, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
            gravity = if (mine) Gravity.END else Gravity.START; topMargin = dp(4)
            // A 40 dp margin on the opposite side stops bubbles from spanning the full width; the
            // user's bubbles sit at the end edge, support's at the start.
            if (mine) leftMargin = dp(40) else rightMargin = dp(40)
        })
    }

    private fun send() {
        val text = input.text.toString().trim()
        val token = LoginActivity.deviceToken(context) ?: return
        if (text.isEmpty()) return
        // The field is cleared before the request is made, not after it succeeds.
        input.setText("")
        // The network send runs on a worker thread in ChatViewSendTask, which receives the token,
        // this view and the trimmed text.
        thread(block = ChatViewSendTask(token, this, text))
    }

    /** Read a picked image, downscale+JPEG, and upload it as a chat message. */
    fun sendImage(uri: Uri) {
        val token = LoginActivity.deviceToken(context) ?: return
        thread {
            try {
                // Downscale while decoding (cheap), then compress to JPEG.
                val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                // A bounds-only decode reads the dimensions without allocating pixels. If it
                // fails, the dimensions stay negative, the loop below never runs and the sample
                // stays 1.
                context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, opts) }
                var sample = 1
                // Doubles the sample until the longest side fits within 2400 px. Example:
                // 4000x3000 gives sample 2, which decodes to 2000x1500.
                while (max(opts.outWidth, opts.outHeight) / sample > 2400) sample *= 2
                val bmp = context.contentResolver.openInputStream(uri)?.use {
                    BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sample })
                } ?: return@thread
                // The exact scale then caps the longest side at 1600 px: 2000x1500 becomes
                // 1600x1200. Smaller images are never enlarged.
                val scale = min(1f, 1600f / max(bmp.width, bmp.height))
                val out = if (scale < 1f) Bitmap.createScaledBitmap(bmp, (bmp.width * scale).toInt(), (bmp.height * scale).toInt(), true) else bmp
                val baos = ByteArrayOutputStream()
                out.compress(Bitmap.CompressFormat.JPEG, 85, baos)
                val jpg = baos.toByteArray()

                // The timestamp makes the boundary differ from one upload to the next.
                val boundary = "----helpdesk" + System.currentTimeMillis()
                val conn = URL("https://api.helpdesk.example/api/v1/app/chat").openConnection() as HttpURLConnection
                conn.requestMethod = "POST"; conn.doOutput = true
                conn.connectTimeout = 10000; conn.readTimeout = 30000
                conn.setRequestProperty("X-Device-Token", token)
                conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
                conn.outputStream.use { os ->
                    os.write("--$boundary\r\nContent-Disposition: form-data; name=\"image\"; filename=\"photo.jpg\"\r\nContent-Type: image/jpeg\r\n\r\n".toByteArray())
                    os.write(jpg)
                    os.write("\r\n--$boundary--\r\n".toByteArray())
                }
                // Any status outside 2xx shows a failure toast on the UI thread.
                if (conn.responseCode !in 200..299) post { Toast.makeText(context, "Не удалось отправить картинку", Toast.LENGTH_SHORT).show() }
            } catch (_: Exception) {
                // Any exception during decoding, compressing or the request ends up here and shows
                // the no-connection toast.
                post { Toast.makeText(context, "Нет связи: картинка не отправлена", Toast.LENGTH_SHORT).show() }
            }
            // Runs after both success and a failed request, so the uploaded image appears without
            // waiting for the next tick.
            post { load() }
        }
    }
}
