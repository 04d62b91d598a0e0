/*
 * Runs as WorkManager work: downloads the URL given in its input data, parses the answer as a JSON
 * array of title/body objects and posts one notification per element on one channel. Errors while
 * reading return retry, so WorkManager tries again later, while a missing URL or malformed JSON
 * returns failure.
 */
package com.guruca.push_notifications_module

import android.content.Context
import android.util.Log
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.work.Worker
import androidx.work.WorkerParameters
import org.json.JSONArray
import org.json.JSONException
import java.io.IOException
import java.net.URL
import java.util.concurrent.atomic.AtomicInteger

/**
 * Fetches the notifications API given under "api_url" and posts one notification for each object
 * ("title", "body") of the JSON array that it answers.
 */
class PushNotificationsWorker(context: Context, params: WorkerParameters) : Worker(context, params) {

    override fun doWork(): Result {
        val apiUrl = inputData.getString("api_url") ?: return Result.failure()
        val body = try {
            // For an HTTP status of 400 or more, HttpURLConnection throws an IOException, so an
            // error page is retried like an unreachable server.
            URL(apiUrl).readText()
        } catch (e: IOException) {
            Log.w("PushNotificationsWorker", "API not reachable or answered an HTTP error. Retrying later.", e)
            return Result.retry()
        }
        val notifications = try {
            val items = JSONArray(body)
            // All or nothing: one element that is not an object or lacks title or body fails the
            // run and posts nothing; an empty array posts nothing and succeeds.
            List(items.length()) {
                val item = items.getJSONObject(it)
                item.getString("title") to item.getString("body")
            }
        } catch (e: JSONException) {
            Log.e("PushNotificationsWorker", "API answer is not a list of notifications.", e)
            return Result.failure()
        }

        val manager = NotificationManagerCompat.from(applicationContext)
        manager.createNotificationChannel(
            NotificationChannelCompat.Builder("push_notifications", NotificationManagerCompat.IMPORTANCE_DEFAULT)
                .setName("Push notifications")
                .build()
        )
        for ((title, text) in notifications) {
            val notification = NotificationCompat.Builder(applicationContext, "push_notifications")
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle(title)
                .setContentText(text)
                .build()
            // Ids count up from 1 across all runs in the process; reusing one would replace the
            // earlier notification.
            manager.notify(nextId.incrementAndGet(), notification)
        }
        Log.d("PushNotificationsWorker", "Posted ${notifications.size} notifications.")
        return Result.success()
    }

    private companion object {
        /** Each notification gets an id of its own, so that several show at once. */
        val nextId = AtomicInteger()
    }
}
