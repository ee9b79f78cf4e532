package ru.sytanex.app

import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView

import java.time.Duration

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class LoginActivityTest : StubTest() {
    private val login by lazy { Robolectric.buildActivity(LoginActivity::class.java).setup().get() }
    private fun <T : View> view(id: Int): T = login.findViewById(id)
    private val error get() = view<TextView>(R.id.error)

    private fun sendCode(phone: String = "+7 900 123-45-67") {
        view<EditText>(R.id.phone).setText(phone)
        view<CheckBox>(R.id.consent).isChecked = true
        view<Button>(R.id.send).performClick()
        until("step 2") { view<View>(R.id.stepCode).visibility == View.VISIBLE }
    }

    @Test
    fun loginWithTheIssuedCodeKeepsTheTokenAndOpensThePortal() {
        until("the stand-in's texts") { view<TextView>(R.id.title).text == "Вход в личный кабинет SytaNex" }
        sendCode()
        view<EditText>(R.id.code).setText(server.codes["+79001234567"])
        view<Button>(R.id.verify).performClick()
        until("the portal") { shadowOf(app).peekNextStartedActivity()?.component?.className == MainActivity::class.java.name }
        val token = LoginActivity.deviceToken(app)
        assertTrue(LoginActivity.isLoggedIn(app))
        assertEquals("+79001234567", server.tokens[token])
        assertTrue(login.isFinishing)
    }

    @Test
    fun emptyPhoneOrNoConsentSendsNothing() {
        view<Button>(R.id.send).performClick()
        assertEquals("Введите номер телефона", error.text.toString())
        view<EditText>(R.id.phone).setText("+79001234567")
        view<Button>(R.id.send).performClick()
        assertEquals("Нужно согласие на обработку персональных данных", error.text.toString())
        Thread.sleep(200)
        assertTrue(server.codes.isEmpty())
    }

    @Test
    fun wrongCodeIsRefusedAndReported() {
        sendCode()
        view<EditText>(R.id.code).setText(if (server.codes["+79001234567"] == "0000") "1111" else "0000")
        view<Button>(R.id.verify).performClick()
        until("the refusal") { error.visibility == View.VISIBLE }
        assertEquals("Неверный код", error.text.toString())
        assertNull(LoginActivity.deviceToken(app))
        until("the report") { server.errors.isNotEmpty() }
        assertEquals("Android вход: Неверный код", server.errors[0].getString("message"))
    }

    @Test
    fun smsButtonCountsDownThenResendsBySms() {
        sendCode()
        val sms = view<Button>(R.id.smsBtn)
        assertFalse(sms.isEnabled)
        shadowOf(login.mainLooper).idleFor(Duration.ofMillis(20_500))
        assertTrue(sms.text.toString().matches(Regex("Не пришло письмо\\? SMS через 4[01] с")))
        shadowOf(login.mainLooper).idleFor(Duration.ofSeconds(40))
        assertTrue(sms.isEnabled)
        assertEquals("Не пришло письмо? Отправить SMS", sms.text.toString())
        server.codes.clear()
        sms.performClick()
        until("a new code and the timer again") { !sms.isEnabled && server.codes.isNotEmpty() }
    }
}
