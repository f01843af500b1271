// Stand-in for the Flutter engine's ActivityPluginBinding: it keeps the permission listeners added
// to it, and the host hands it the activity's permission results, as the engine does.
package io.flutter.embedding.engine.plugins.activity

import android.app.Activity
import io.flutter.plugin.common.PluginRegistry.RequestPermissionsResultListener

/**
 * Flutter's version is an engine-implemented interface; here a class wraps any Activity and keeps
 * only permission listeners.
 */
class ActivityPluginBinding(val activity: Activity) {
    private val permissionsResultListeners = LinkedHashSet<RequestPermissionsResultListener>()

    fun addRequestPermissionsResultListener(listener: RequestPermissionsResultListener) {
        permissionsResultListeners.add(listener)
    }

    fun removeRequestPermissionsResultListener(listener: RequestPermissionsResultListener) {
        permissionsResultListeners.remove(listener)
    }

    /** Every listener sees the result; true when one of them handled it. */
    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray): Boolean =
        permissionsResultListeners.toList().fold(false) { handled, listener ->
            listener.onRequestPermissionsResult(requestCode, permissions, grantResults) || handled
        }
}
