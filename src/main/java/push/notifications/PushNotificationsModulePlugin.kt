package push.notifications

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import com.guruca.push_notifications_module.PushNotificationsWorker
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import java.util.concurrent.TimeUnit

/**
 * Connects the "push_notifications_module" channel to WorkManager scheduling and the notification
 * permission request. At most one permission request is in flight at a time, and it is held in
 * pendingResult.
 */
class PushNotificationsModulePlugin: FlutterPlugin, MethodCallHandler, ActivityAware {
    private lateinit var channel: MethodChannel
    private lateinit var applicationContext: Context
    private var activity: Activity? = null
    private var activityBinding: ActivityPluginBinding? = null
    internal var pendingResult: Result? = null
    private lateinit var sharedPreferences: SharedPreferences

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        applicationContext = flutterPluginBinding.applicationContext
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "push_notifications_module")
        channel.setMethodCallHandler(this)
        sharedPreferences = applicationContext.getSharedPreferences("PushNotificationsModulePrefs", Context.MODE_PRIVATE)

        // Attempt to re-schedule work on plugin attach if a URL was previously saved
        val savedApiUrl = sharedPreferences.getString("saved_push_api_url", null)
        // Only a URL stored by initApiChecker is found here. The work uses the UPDATE policy, so an
        // engine attach keeps the periodic schedule that is already running.
        if (savedApiUrl != null) {
            Log.d("PushNotificationsModulePlugin", "Plugin attached. Found saved API URL. Attempting to schedule work automatically.")
            scheduleWork(savedApiUrl)
        } else {
            Log.d("PushNotificationsModulePlugin", "Plugin attached. No saved API URL found. Work will not auto-schedule until 'initApiChecker' is called from Dart.")
        }
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
        // The pending Dart call is failed here rather than left unanswered, so its future
        // completes.
        pendingResult?.error("DETACHED_ENGINE", "Flutter engine detached.", null)
        pendingResult = null
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        activity = binding.activity
        activityBinding = binding
        // The listener is removed on every detach and added again on reattach, so it is registered
        // at most once per binding.
        binding.addRequestPermissionsResultListener(permissionListener)
    }

    override fun onDetachedFromActivity() {
        activityBinding?.removeRequestPermissionsResultListener(permissionListener)
        activity = null
        activityBinding = null
        pendingResult?.error("DETACHED_ACTIVITY", "Activity detached before permission result.", null)
        pendingResult = null
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        activity = binding.activity
        activityBinding = binding
        binding.addRequestPermissionsResultListener(permissionListener)
    }

    override fun onDetachedFromActivityForConfigChanges() {
        // pendingResult is kept, so a dialog still open across a configuration change can answer
        // through the listener added again on reattach.
        activityBinding?.removeRequestPermissionsResultListener(permissionListener)
        activity = null
    }

    override fun onMethodCall(call: MethodCall, result: Result) {
        when (call.method) {
            "schedulePeriodicWork" -> {
                val apiUrl = call.argument<String>("apiUrl")
                if (apiUrl != null) {
                    // The URL is not saved here, so this schedule does not survive to the next
                    // engine attach.
                    scheduleWork(apiUrl)
                    result.success("Background work scheduled for push notifications")
                } else {
                    result.error("INVALID_ARGUMENT", "API URL is required.", null)
                }
            }
            "initApiChecker" -> {
                val apiUrl = call.argument<String>("apiUrl")
                if (apiUrl != null) {
                    // Save the provided API URL for persistence
                    sharedPreferences.edit().putString("saved_push_api_url", apiUrl).apply()
                    scheduleWork(apiUrl) // Also schedule work immediately with the provided URL
                    result.success("Push notifications initialized and work scheduled")
                } else {
                    result.error("INVALID_ARGUMENT", "API URL is required for initialization.", null)
                }
            }
            "cancelWork" -> {
                sharedPreferences.edit().remove("saved_push_api_url").apply()
                WorkManager.getInstance(applicationContext).cancelUniqueWork("PushNotificationsWork")
                Log.d("PushNotificationsModulePlugin", "Work cancelled.")
                result.success("Background work cancelled.")
            }
            "requestNotificationPermission" -> {
                if (activity == null) {
                    result.error("NO_ACTIVITY", "Activity is not available to request permissions.", null)
                    return
                }
                // A second request is rejected rather than queued, because only one Result can be
                // held.
                if (pendingResult != null) {
                    Log.w("PushNotificationsModulePlugin", "requestNotificationPermission: A permission request is already in progress. Rejecting new request.")
                    result.error("PERMISSION_IN_PROGRESS", "A notification permission request is already in progress.", null)
                    return
                }
                // The result is stored before the request starts so that either this class or the
                // listener can complete it later.
                pendingResult = result
                Log.d("PushNotificationsModulePlugin", "requestNotificationPermission: Stored pending result. Calling native permission logic.")
                requestNotificationPermission(pendingResult!!, activity!!)
            }
            else -> result.notImplemented()
        }
    }

    /**
     * Schedules a background work using WorkManager to check for notifications.
     * Updates any existing work with the same unique name, keeping its schedule.
     *
     * @param apiUrl The URL of the API endpoint passed to the worker as input data.
     */
    private fun scheduleWork(apiUrl: String) {
        // The worker receives the URL under the key "api_url".
        val inputData = Data.Builder()
            .putString("api_url", apiUrl)
            .build()

        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED) // Requires any network connection
            .build()

        // With a 1 hour interval and 15 minute flex, each run may start between minute 45 and
        // minute 60 of its period. WorkManager enforces a minimum of 15 minutes for the interval
        // and 5 minutes for the flex.
        val periodicWorkRequest = PeriodicWorkRequestBuilder<PushNotificationsWorker>(
            1, TimeUnit.HOURS, // Repeat interval: 1 hour
            15, TimeUnit.MINUTES // Flex interval: may run within the last 15 minutes of each interval
        )
            .setConstraints(constraints)
            .setInputData(inputData)
            .addTag("push_notifications_work") // Tag for identification
            .build()

        val workManager = WorkManager.getInstance(applicationContext)

        // Enqueue the work. If a unique work with the same name "PushNotificationsWork"
        // already exists, it is updated with this request and keeps its timing.
        workManager.enqueueUniquePeriodicWork(
            "PushNotificationsWork", // Unique name for the work request
            ExistingPeriodicWorkPolicy.UPDATE, // Update any existing work with this name
            periodicWorkRequest
        )
        Log.d("PushNotificationsModulePlugin", "Work scheduled for push notifications")
    }

    /**
     * A single instance is kept so that the remove calls match the earlier add calls.
     */
    private val permissionListener = PermissionListener(this)

    /**
     * Initiates the permission request for notifications by forwarding to
     * [requestNotificationPermissionInternal].
     *
     * @param result The MethodChannel.Result to which the permission status will be sent back.
     * @param activity The current Flutter Activity, required to perform the permission request.
     */
    private fun requestNotificationPermission(result: Result, activity: Activity) {
        requestNotificationPermissionInternal(activity)
    }

    /**
     * Internal function to handle the actual permission request logic.
     * It checks the current notification permission status for Android 13+ devices.
     * If permission is granted or not required, it resolves the Dart call immediately.
     * If permission is denied and needs to be requested, it triggers the system dialog.
     *
     * @param activity The current Flutter Activity.
     */
    private fun requestNotificationPermissionInternal(activity: Activity) {
        // The field is checked rather than the parameter. On failure the pending result is errored
        // and cleared so that a later request is accepted.
        if (this.activity == null) {
            Log.e("PushNotificationsModulePlugin", "requestNotificationPermissionInternal: Activity is null. Cannot show system dialog.")
            pendingResult?.error("NO_ACTIVITY_FOR_REQUEST", "Activity became null during permission request.", null)
            pendingResult = null
            return
        }

        val currentSdkVersion = Build.VERSION.SDK_INT
        Log.d("PushNotificationsModulePlugin", "requestNotificationPermissionInternal: Current Android SDK: $currentSdkVersion")

        // POST_NOTIFICATIONS only exists as a runtime permission from API 33.
        if (currentSdkVersion >= Build.VERSION_CODES.TIRAMISU) { // API Level 33
            val permission = Manifest.permission.POST_NOTIFICATIONS
            val permissionStatus = ContextCompat.checkSelfPermission(this.activity!!, permission)

            Log.d("PushNotificationsModulePlugin", "requestNotificationPermissionInternal: POST_NOTIFICATIONS permission status: ${permissionStatus} (0=GRANTED, -1=DENIED)")

            if (permissionStatus == PackageManager.PERMISSION_GRANTED) {
                Log.d("PushNotificationsModulePlugin", "requestNotificationPermissionInternal: Permission already GRANTED. Resolving Dart call immediately with true.")
                // Every path that completes the result must also clear pendingResult; otherwise
                // later requests get PERMISSION_IN_PROGRESS.
                pendingResult?.success(true)
                pendingResult = null
            } else {
                Log.d("PushNotificationsModulePlugin", "requestNotificationPermissionInternal: Permission DENIED or not asked. Calling ActivityCompat.requestPermissions to show dialog.")
                ActivityCompat.requestPermissions(
                    this.activity!!,
                    arrayOf(permission),
                    123 // Request code for the permission result
                )
                // Do NOT call pendingResult.success/error here.
                // The result will be delivered by onRequestPermissionsResult in PermissionListener.
            }
        } else {
            // For pre-Android 13, notification permission is implicitly granted.
            // Resolve immediately.
            Log.d("PushNotificationsModulePlugin", "requestNotificationPermissionInternal: Device is pre-Android 13. Notification permission is implicitly GRANTED.")
            pendingResult?.success(true)
            pendingResult = null
        }
    }
}
