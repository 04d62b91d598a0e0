/*
 * Tests the plug-in end to end through Host under Robolectric: Dart calls go over the messenger,
 * permission dialogs are answered through the activity binding, and scheduled work runs through
 * the WorkManager test driver against a local HTTP server. Each test gets a new Host, server and
 * test WorkManager, and the server stops after each test.
 */
package push.notifications

import android.Manifest
import android.os.Build
import androidx.work.Data
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkInfo.State
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.guruca.push_notifications_module.PushNotificationsWorker
import com.sun.net.httpserver.HttpServer
import example.Host
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
class PushNotificationsModulePluginTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Initialized before host, since field initializers run in order and Host needs the test
     * WorkManager.
     */
    private val workManager = WorkManagerTestInitHelper.initializeTestWorkManager(app).let { WorkManager.getInstance(app) }
    private var host = Host(app)
    /**
     * A two-item list, an HTTP 500 and a JSON object instead of an array; an unknown path makes
     * getValue throw in the handler.
     */
    private val pages = mapOf("/notifications" to (200 to """[{"title": "One", "body": "first"}, {"title": "Two", "body": "second"}]"""),
        "/broken" to (500 to "[]"), "/object" to (200 to "{}"))
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            val (status, body) = pages.getValue(exchange.requestURI.path)
            // The length in chars equals the byte count only because these bodies are ASCII.
            exchange.sendResponseHeaders(status, body.length.toLong())
            exchange.responseBody.use { it.write(body.toByteArray()) }
        }
        start()
    }
    private val api = "http://127.0.0.1:${server.address.port}"

    @After
    fun stopServer() = server.stop(0)

    /** Dart calls [method]; the list gets the answers as they come, errors by their code. */
    private fun call(method: String, apiUrl: String? = null) = mutableListOf<String>().also { answers ->
        host.call(method, apiUrl) { answers += if (it.startsWith("error")) it.substringBefore(":") else it }
    }

    /** The activity passes a result for the notification permission on to [binding]. */
    private fun permissionResult(requestCode: Int, binding: ActivityPluginBinding = host.binding) =
        binding.onRequestPermissionsResult(requestCode, arrayOf(Manifest.permission.POST_NOTIFICATIONS), intArrayOf(0))

    @Test
    fun permissionIsAnsweredByTheDialog() {
        // This answer stays pending until the dialog is answered.
        val denied = call("requestNotificationPermission")
        val request = shadowOf(host.binding.activity).lastRequestedPermission
        assertEquals(listOf(123, Manifest.permission.POST_NOTIFICATIONS), listOf(request.requestCode, *request.requestedPermissions))
        // A second request while one waits is refused at once.
        assertEquals(listOf("error PERMISSION_IN_PROGRESS"), call("requestNotificationPermission"))
        // Another request code is not handled and leaves the call waiting.
        assertEquals(false, permissionResult(7))
        assertEquals(true, host.answerDialog(false))
        assertEquals(listOf("success: false"), denied)

        val granted = call("requestNotificationPermission")
        // Nothing arrives before the grant; after it the permission is held, so the next request
        // answers true without a dialog.
        assertEquals(listOf<String>(), granted)
        host.answerDialog(true)
        assertEquals(listOf("success: true", "success: true"), granted + call("requestNotificationPermission"))
    }

    @Test
    fun permissionRequestFollowsTheActivity() {
        val rotated = call("requestNotificationPermission")
        val oldBinding = host.binding
        host.rotate()
        // After rotation the old binding no longer reaches the listener; the first result on the
        // new one answers the call and the second finds nothing pending.
        assertEquals(false, permissionResult(123, oldBinding))
        permissionResult(123)
        permissionResult(123)
        assertEquals(listOf("success: true"), rotated)

        val detached = call("requestNotificationPermission")
        host.plugin.onDetachedFromActivity()
        // Detaching fails the waiting call, and with no activity a new request fails at once.
        assertEquals(listOf("error DETACHED_ACTIVITY", "error NO_ACTIVITY"), detached + call("requestNotificationPermission"))

        host.plugin.onAttachedToActivity(host.binding)
        val engineGone = call("requestNotificationPermission")
        host.plugin.onDetachedFromEngine(host.engine)
        assertEquals(listOf("error DETACHED_ENGINE"), engineGone)
    }

    @Test
    fun permissionIsGrantedWithoutDialogBeforeApi33() {
        // Below API 33 the permission needs no runtime request.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 32)
        assertEquals(listOf("success: true"), call("requestNotificationPermission"))
        assertNull(shadowOf(host.binding.activity).lastRequestedPermission)
    }

    @Test
    fun initApiCheckerSchedulesTheCheckUntilCancelled() {
        assertEquals(listOf("success: Push notifications initialized and work scheduled"), call("initApiChecker", "$api/notifications"))
        val work = workManager.getWorkInfosForUniqueWork("PushNotificationsWork").get().single()
        // An hour between runs, with a 15-minute flex window.
        assertEquals(listOf(3_600_000L, 900_000L), work.periodicityInfo!!.run { listOf(repeatIntervalMillis, flexIntervalMillis) })
        assertEquals(NetworkType.CONNECTED, work.constraints.requiredNetworkType)
        // WorkManager tags work with the worker's class name by itself.
        assertEquals(setOf(PushNotificationsWorker::class.java.name, "push_notifications_work"), work.tags)
        // The run fetches the two-item page and posts both notifications.
        assertEquals(State.ENQUEUED, host.runWork())
        assertEquals(listOf("One | first", "Two | second"), host.notifications())

        // Work cancelled from outside is enqueued again by the next plug-in, and only cancelWork
        // stops that.
        workManager.cancelAllWork()
        host = host.restart()
        assertEquals(State.ENQUEUED, host.runWork())
        assertEquals(listOf("success: Background work cancelled."), call("cancelWork"))
        host = host.restart()
        assertEquals(State.CANCELLED, host.runWork())
    }

    @Test
    fun schedulePeriodicWorkSavesNothing() {
        assertEquals(listOf("success: Background work scheduled for push notifications"), call("schedulePeriodicWork", "$api/notifications"))
        assertEquals(State.ENQUEUED, host.runWork())
        workManager.cancelAllWork()
        host = host.restart()
        // Unlike initApiChecker, this call leaves nothing that schedules the work again after a
        // restart.
        assertEquals(State.CANCELLED, host.runWork())
        assertEquals(listOf("error INVALID_ARGUMENT", "error INVALID_ARGUMENT", "not implemented"),
            call("schedulePeriodicWork") + call("initApiChecker") + call("unknown"))
    }

    @Test
    fun workerRetriesOnHttpErrorAndFailsOnBadInput() {
        // The synchronous executor runs the attempt before enqueue's result returns.
        fun run(apiUrl: String?): Pair<State, Int> {
            val request = OneTimeWorkRequestBuilder<PushNotificationsWorker>().setInputData(Data.Builder().putString("api_url", apiUrl).build()).build()
            workManager.enqueue(request).result.get()
            return workManager.getWorkInfoById(request.id).get()!!.run { state to runAttemptCount }
        }
        // A 500 gives retry, so the work is ENQUEUED again after one attempt; a JSON object and a
        // missing api_url both give FAILED.
        assertEquals(listOf(State.ENQUEUED to 1, State.FAILED to 1, State.FAILED to 1), listOf(run("$api/broken"), run("$api/object"), run(null)))
    }
}
