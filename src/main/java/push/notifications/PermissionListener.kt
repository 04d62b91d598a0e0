/*
 * Takes permission results from the activity binding, completes the plug-in's pending
 * method-channel result with whether POST_NOTIFICATIONS was granted, and then clears it so a new
 * request can start.
 */
package push.notifications

import android.Manifest
import android.content.pm.PackageManager
import android.util.Log
import io.flutter.plugin.common.PluginRegistry

/**
 * Answers the plug-in's waiting requestNotificationPermission call with the user's choice in the
 * permission dialog.
 */
class PermissionListener(private val plugin: PushNotificationsModulePlugin) : PluginRegistry.RequestPermissionsResultListener {

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray): Boolean {
        // 123 is the request code that requestNotificationPermissionInternal sends.
        if (requestCode != 123) return false
        val index = permissions.indexOf(Manifest.permission.POST_NOTIFICATIONS)
        // If the permission is missing from the result, indexOf gives -1 and getOrNull gives null,
        // so it counts as denied.
        val granted = grantResults.getOrNull(index) == PackageManager.PERMISSION_GRANTED
        Log.d("PermissionListener", "onRequestPermissionsResult: POST_NOTIFICATIONS granted: $granted")
        plugin.pendingResult?.success(granted)
        plugin.pendingResult = null
        return true
    }
}
