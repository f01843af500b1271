// The start: does the Flutter host's part for PrivacyPlugin, and no more, under Robolectric (the
// Android host here), with the engine's stand-in from stubs/. Not a test: it asserts nothing.
// Run: mvn -q test -Dtest=Example -Dcalls=example/calls.txt
package app.privacy

import android.app.Activity
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The Flutter activity's part: it hands its permission results to the plugins' binding. */
class HostActivity : Activity() {
    /**
     * Must be set before any permission answer arrives; the run sets it before attaching the
     * plugin to the activity.
     */
    lateinit var binding: ActivityPluginBinding

    /**
     * The allow and deny commands call this; it hands the answer to the binding, whose listeners
     * decide whether a pending request replies.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        binding.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }
}

@RunWith(RobolectricTestRunner::class)
class Example {
    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        val messenger = BinaryMessenger()
        val activity = Robolectric.buildActivity(HostActivity::class.java).setup().get()
        val plugin = PrivacyPlugin()
        // The engine binding goes first, so the plugin's channel handler exists before the
        // activity attaches or any call is sent.
        plugin.onAttachedToEngine(FlutterPluginBinding(app, messenger))
        activity.binding = ActivityPluginBinding(activity)
        plugin.onAttachedToActivity(activity.binding)
        // Tracks the previous moved-to-back state so the note below prints once, on the change,
        // rather than after every later line.
        var movedToBack = false

        // Each non-blank line of the file named by the calls property is one step; install,
        // installer, allow and deny set up the device, and any other first word is a channel
        // method.
        File(System.getProperty("calls")).readLines().filter { it.isNotBlank() }.forEach { line ->
            val words = line.trim().split(Regex("\\s+"))
            when (words[0]) {
                "install" -> shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = words[1] })
                "installer" -> shadowOf(app.packageManager).setInstallSourceInfo(app.packageName, words[1], words[1])
                "allow", "deny" -> {
                    val request = shadowOf(activity).lastRequestedPermission
                    val answer = if (words[0] == "allow") PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
                    // Granting before the result is delivered lets a check made while handling the
                    // answer agree with it; deny grants nothing.
                    if (answer == PackageManager.PERMISSION_GRANTED) shadowOf(app).grantPermissions(*request.requestedPermissions)
                    activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size) { answer })
                }
                else -> {
                    val arguments = words.drop(1).associate { word ->
                        val (key, value) = word.split("=", limit = 2)
                        // Only the exact words true and false become Booleans; for example
                        // debugMode=true gives true, devKey=abc stays a string, and limit 2 keeps
                        // later = signs in the value.
                        key to (value.toBooleanStrictOrNull() ?: value)
                    }
                    // Immediate replies print now; a notification permission request prints its
                    // reply only when a later allow or deny line answers it.
                    messenger.send("privacy_plugin", MethodCall(words[0], arguments), PrintedResult(words[0]))
                }
            }
            // nextStartedActivity removes each intent it returns and gives null when none is left,
            // so this drains the activities started in this step.
            generateSequence { shadowOf(activity).nextStartedActivity }.forEach {
                println("  started: action=${it.action} data=${it.data} package=${it.`package`} categories=${it.categories} flags=0x${Integer.toHexString(it.flags)}")
            }
            if (shadowOf(activity).isTaskMovedToBack && !movedToBack) println("  task moved to back")
            movedToBack = shadowOf(activity).isTaskMovedToBack
        }
    }

    private class PrintedResult(private val method: String) : MethodChannel.Result {
        override fun success(result: Any?) = println("$method -> $result")

        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) = println("$method -> error $errorCode: $errorMessage")

        override fun notImplemented() = println("$method -> not implemented")
    }
}
