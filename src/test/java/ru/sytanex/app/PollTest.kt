package ru.sytanex.app

import android.app.NotificationManager

import androidx.work.Data
import androidx.work.DefaultWorkerFactory
import androidx.work.WorkerParameters
import androidx.work.impl.utils.futures.SettableFuture
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor

import java.util.UUID
import java.util.concurrent.Executors

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class PollTest : StubTest() {
    private val posted get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    @Test
    fun pollPostsEachNewNotificationOnceAndATapOpensItsPage() {
        val token = loggedIn()
        server.notify(token, "Заказ 42", "Передан в доставку", "/lk/orders/42")
        server.notify(token, "Акция", "Скидка 10%", "/lk/services")
        PushPoller.poll(app)
        PushPoller.poll(app)
        assertEquals(listOf("Акция", "Заказ 42"), posted.map { shadowOf(it).contentTitle.toString() }.sorted())
        val tap = shadowOf(posted.first { shadowOf(it).contentTitle == "Заказ 42" }.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, tap.component!!.className)
        assertEquals("/lk/orders/42", tap.getStringExtra(MainActivity.EXTRA_PATH))
        server.notify(token, "Ответ", "Есть ответ", "/lk/support")
        PushPoller.poll(app)
        assertEquals(3, posted.size)
    }

    @Test
    fun pollWithoutTokenOrNetworkDoesNothing() {
        PushPoller.poll(app)
        val token = loggedIn()
        server.notify(token, "Заказ 42", "Передан в доставку", "/lk/orders/42")
        server.stop()
        PushPoller.poll(app)
        server.start()
        assertTrue(posted.isEmpty())
    }

    @Test
    fun serviceAndWorkerPoll() {
        val token = loggedIn()
        server.notify(token, "Заказ 42", "Передан в доставку", "/lk/orders/42")
        val service = Robolectric.buildService(PollService::class.java).create().startCommand(0, 1).get()
        until("the service's poll") { posted.any { shadowOf(it).contentTitle == "Заказ 42" } }
        service.onDestroy()
        server.notify(token, "Акция", "Скидка 10%", "/lk/services")
        val executor = Executors.newSingleThreadExecutor()
        val params = WorkerParameters(UUID.randomUUID(), Data.EMPTY, emptyList(), WorkerParameters.RuntimeExtras(), 0, 0,
            executor, Dispatchers.Default, WorkManagerTaskExecutor(executor), DefaultWorkerFactory,
            { _, _, _ -> SettableFuture.create() }, { _, _, _ -> SettableFuture.create() })
        runBlocking { PollWorker(app, params).doWork() }
        assertTrue(posted.any { shadowOf(it).contentTitle == "Акция" })
    }

    @Test
    fun serviceStopsItselfWhenLoggedOutOrSwitchedOff() {
        val loggedOut = Robolectric.buildService(PollService::class.java).create().startCommand(0, 1).get()
        until("the service to stop") { shadowOf(loggedOut).isStoppedBySelf }
        loggedIn()
        PollService.setEnabled(app, false)
        val off = Robolectric.buildService(PollService::class.java).create().startCommand(0, 1).get()
        until("the service to stop") { shadowOf(off).isStoppedBySelf }
    }
}
