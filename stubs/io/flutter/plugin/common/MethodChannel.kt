// Stand-in for the Flutter engine, which no registry here serves: the part that this plug-in uses.
package io.flutter.plugin.common

/** A call from Dart: the method and its arguments, a map or null. */
class MethodCall(val method: String, val arguments: Any?) {
    /** The argument under [key], or null. */
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as? Map<*, *>)?.get(key) as T?
}

/** The engine's messenger: hands each call from Dart to its channel's handler. */
class BinaryMessenger {
    private val handlers = mutableMapOf<String, MethodChannel.MethodCallHandler>()

    fun setMessageHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }

    /** Sends [call] as Dart does; with no handler set, [result] gets notImplemented. */
    fun send(channel: String, call: MethodCall, result: MethodChannel.Result) {
        // Hands the MethodCall object straight to the handler at once, where Flutter encodes the
        // call and its answer with the channel's codec and passes them as bytes.
        handlers[channel]?.onMethodCall(call, result) ?: result.notImplemented()
    }
}

/** A named channel between Dart and the platform. */
class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    fun setMethodCallHandler(handler: MethodCallHandler?) {
        messenger.setMessageHandler(name, handler)
    }

    interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    /** The answer to one call from Dart. */
    interface Result {
        fun success(result: Any?)

        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)

        fun notImplemented()
    }
}

/** Listeners that the activity binding calls. */
interface PluginRegistry {
    interface RequestPermissionsResultListener {
        fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray): Boolean
    }
}
