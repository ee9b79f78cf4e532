/*
 * Updates the activity's SMS button each second with the time left and enables it when the
 * countdown ends.
 */
package ru.sytanex.app

import android.os.CountDownTimer

class LoginActivitySendCodeTimer(private val activity: LoginActivity, millisInFuture: Long) : CountDownTimer(millisInFuture, 1000) {
      override fun onTick(ms: Long) {
        // Integer division rounds down, so 1500 ms left shows 2 s.
        activity.smsBtn.text = "Не пришло письмо? SMS через ${ms / 1000 + 1} с"
      }

      override fun onFinish() {
        activity.smsBtn.isEnabled = true
        activity.smsBtn.text = "Не пришло письмо? Отправить SMS"
      }
    }
