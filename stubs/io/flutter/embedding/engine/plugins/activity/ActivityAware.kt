// Stand-in for the Flutter engine, which no registry here serves: the part that this plug-in uses.
package io.flutter.embedding.engine.plugins.activity

import android.app.Activity
import io.flutter.plugin.common.PluginRegistry.RequestPermissionsResultListener

/** A plug-in that the engine tells of its activity. */
interface ActivityAware {
    fun onAttachedToActivity(binding: ActivityPluginBinding)

    fun onDetachedFromActivityForConfigChanges()

    fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding)

    fun onDetachedFromActivity()
}

/**
 * The engine's side of one attached activity: holds the permission-result listeners and passes
 * the activity's permission results on to them.
 */
class ActivityPluginBinding(val activity: Activity) {
    /**
     * Keeps only permission-result listeners; Flutter's ActivityPluginBinding also takes
     * activity-result, new-intent and other listeners and gives the lifecycle.
     */
    private val permissionListeners = mutableSetOf<RequestPermissionsResultListener>()

    fun addRequestPermissionsResultListener(listener: RequestPermissionsResultListener) {
        permissionListeners.add(listener)
    }

    fun removeRequestPermissionsResultListener(listener: RequestPermissionsResultListener) {
        permissionListeners.remove(listener)
    }

    /** Called with the activity's onRequestPermissionsResult; true when a listener handled it. */
    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray): Boolean =
        permissionListeners.toList().map { it.onRequestPermissionsResult(requestCode, permissions, grantResults) }.contains(true)
}
