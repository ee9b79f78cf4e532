/*
 * Runs one push poll with the activity's application context.
 */
package ru.sytanex.app

class MainActivityPollRunTask(private val activity: MainActivity) : () -> Unit {
    override fun invoke() { PushPoller.poll(activity.applicationContext) }
}
