/*
 * Drives the push-notifications plug-in under Robolectric the way a Flutter app and its user
 * would. Host attaches the plug-in to a messenger and an activity binding, sends Dart method calls
 * through that messenger, and replays dialog answers, rotations, app restarts and WorkManager
 * runs. ExampleHost turns each step of a comma-separated list into one Host call and prints what
 * comes back. Host keeps an opened permission request from call until answerDialog, and restart
 * returns a new Host that later steps must use.
 */
package example

import android.app.Activity
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.pm.PackageManager
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity.PermissionsRequest
import org.robolectric.shadows.ShadowLog
import push.notifications.PushNotificationsModulePlugin

/** Carries out the steps given as -Dcalls=STEP,STEP,... (see README) on a [Host]. */
@RunWith(RobolectricTestRunner::class)
class ExampleHost {
    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        ShadowLog.stream = System.out
        // Must run before any WorkManager.getInstance call; the test WorkManager runs work on a
        // synchronous executor and provides the test driver that runWork uses.
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
        // A var because restart swaps in a new Host on the same Application, so WorkManager state
        // and granted permissions carry over.
        var host = Host(app)
        for (step in System.getProperty("calls", "").split(",").filter { it.isNotBlank() }.map { it.trim() }) {
            when (step) {
                "grant", "deny" -> host.answerDialog(step == "grant") ?: println("no permission dialog is open")
                "rotate" -> host.rotate()
                "restart" -> host = host.restart()
                "run" -> {
                    println("work: ${host.runWork() ?: "none"}")
                    host.notifications().forEach { println("notification: $it") }
                }
                else -> {
                    val method = step.substringBefore("=")
                    // A step such as initApiChecker=URL splits into method and apiUrl; without '='
                    // the apiUrl is null and the call has no arguments.
                    host.call(method, step.substringAfter("=", "").ifEmpty { null }) { println("$method -> $it") }
                }
            }
        }
    }
}

/**
 * Does the part of a Flutter app's engine: attaches the plug-in to the stand-in engine with the
 * application, and to an activity.
 */
class Host(private val app: Application) {
    val engine = FlutterPluginBinding(app, BinaryMessenger())
    val plugin = PushNotificationsModulePlugin()
    var binding = newBinding()
    private var dialog: PermissionsRequest? = null

    init {
        plugin.onAttachedToEngine(engine)
        plugin.onAttachedToActivity(binding)
    }

    private fun newBinding() = ActivityPluginBinding(Robolectric.buildActivity(Activity::class.java).setup().get())

    /** Dart calls [method]; its answer reaches [onAnswer] as text. A dialog that it opens is kept. */
    fun call(method: String, apiUrl: String?, onAnswer: (String) -> Unit) {
        // Kept so that only a permission request made during this call counts as a new dialog.
        val asked = shadowOf(binding.activity).lastRequestedPermission
        val arguments = apiUrl?.let { mapOf("apiUrl" to it) }
        engine.binaryMessenger.send("push_notifications_module", MethodCall(method, arguments), object : MethodChannel.Result {
            override fun success(result: Any?) = onAnswer("success: $result")

            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
                onAnswer("error $errorCode: $errorMessage")

            override fun notImplemented() = onAnswer("not implemented")
        })
        // Compared by identity: a new request replaces dialog, while a call that asks for nothing
        // leaves an earlier unanswered dialog in place.
        shadowOf(binding.activity).lastRequestedPermission.takeIf { it !== asked }?.let { dialog = it }
    }

    /** The user answers the open dialog, and the activity passes it on as FlutterActivity does; null when none is open. */
    fun answerDialog(grant: Boolean): Boolean? {
        val request = dialog ?: return null
        dialog = null
        // Granting on the Application means the permission is held afterwards, so a later request
        // needs no dialog; a denial grants nothing.
        if (grant) shadowOf(app).grantPermissions(*request.requestedPermissions)
        val answer = if (grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        // Every requested permission gets the same answer; the Boolean says whether some listener,
        // such as PermissionListener for code 123, handled it.
        return binding.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size) { answer })
    }

    fun rotate() {
        plugin.onDetachedFromActivityForConfigChanges()
        binding = newBinding()
        plugin.onReattachedToActivityForConfigChanges(binding)
    }

    /** The app closes; returns the host of the app opened again. */
    fun restart(): Host {
        // Activity before engine, as when the app closes; the new Host attaches a new plug-in to a
        // new messenger while WorkManager keeps its work.
        plugin.onDetachedFromActivity()
        plugin.onDetachedFromEngine(engine)
        return Host(app)
    }

    /** The state of the check; an enqueued one runs as the OS would once its network and period are there. */
    fun runWork(): WorkInfo.State? {
        val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("PushNotificationsWork").get().lastOrNull()
        if (work?.state == WorkInfo.State.ENQUEUED) {
            WorkManagerTestInitHelper.getTestDriver(app)!!.run {
                setAllConstraintsMet(work.id)
                setPeriodDelayMet(work.id)
            }
        }
        // work was read before the driver ran it, so the returned state is the one it had then:
        // ENQUEUED for work that has just run.
        return work?.state
    }

    /** The notifications posted, as "TITLE | TEXT". */
    fun notifications() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.map {
        "${it.extras.getString(Notification.EXTRA_TITLE)} | ${it.extras.getCharSequence(Notification.EXTRA_TEXT)}"
    }
}
