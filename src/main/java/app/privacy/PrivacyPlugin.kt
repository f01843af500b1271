/*
 * Bridges a Flutter method channel named privacy_plugin to Android services: notification
 * permission checks and requests, attribution SDK setup and queries, checks and launches for a
 * hard-coded external app package, intent-URI handling and moving the task to the back. Engine
 * attachment supplies the channel and application context, while activity attachment supplies the
 * activity needed for permission dialogs, launches and starting the SDK. A notification request
 * parks its Result in a field until the permission callback answers it. Initialization sets a flag
 * so an activity attached later still starts the SDK, and conversion data arrives asynchronously
 * into a field that later channel queries read.
 */
package app.privacy

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.appsflyer.AppsFlyerConversionListener
import com.appsflyer.AppsFlyerLib
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import io.flutter.plugin.common.PluginRegistry

/**
 * Privacy Plugin for Android
 *
 * Handles:
 * - Notification permissions (Android 13+)
 * - AppsFlyer initialization and conversion data
 * - Diia app integration (installation check, deep linking)
 * - Moving the app to the background
 */
class PrivacyPlugin: FlutterPlugin, MethodCallHandler, ActivityAware, PluginRegistry.RequestPermissionsResultListener {
    private lateinit var channel: MethodChannel
    /**
     * Application context, set on engine attachment; every reader treats null as "not available"
     * and answers false or an empty string instead of failing.
     */
    private var context: Context? = null
    /**
     * Needed for dialogs and startActivity; cleared on every detach, so calls made while detached
     * get NO_ACTIVITY or do nothing.
     */
    private var activity: Activity? = null
    private var activityBinding: ActivityPluginBinding? = null
    /**
     * Holds at most one unanswered permission request; it is answered and cleared only in
     * onRequestPermissionsResult.
     */
    private var pendingPermissionResult: Result? = null

    private var appsFlyer: AppsFlyerLib? = null
    /**
     * Stays null until the SDK delivers conversion data, so queries made before then return empty
     * strings.
     */
    private var conversionData: Map<String, Any>? = null
    /**
     * Filled only when an activity is available at init or on a later activity attachment.
     */
    private var appsflyerUid: String? = null
    /**
     * Set only after init has run with a context, which lets onAttachedToActivity start a deferred
     * SDK session.
     */
    private var initialized = false

    companion object {
        /**
         * Lets onRequestPermissionsResult claim only the results of requests this plugin made,
         * since other listeners share the activity binding.
         */
        private const val REQUEST_CODE_NOTIFICATION_PERMISSION = 8372
        /**
         * Matched exactly against Uri.host, so a subdomain of a listed host does not count.
         */
        private val diiaHosts = setOf("diia.app", "diia.page.link")
    }

    // FlutterPlugin

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPluginBinding) {
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "privacy_plugin")
        channel.setMethodCallHandler(this)
        // The application context outlives activities, so it serves checks that need no UI.
        context = flutterPluginBinding.applicationContext
    }

    override fun onDetachedFromEngine(binding: FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
    }

    // ActivityAware

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        activity = binding.activity
        activityBinding = binding
        binding.addRequestPermissionsResultListener(this)

        // Start AppsFlyer if already initialized
        if (initialized) {
            // Covers the case where initAppsflyer ran before any activity existed: start and the
            // UID read need an activity, so they happen here instead.
            appsFlyer?.let { af ->
                activity?.let { act ->
                    af.start(act)
                    appsflyerUid = af.getAppsFlyerUID(act)
                }
            }
        }
    }

    /**
     * Removing the listener before dropping the binding stops permission results from reaching a
     * stale registration; a pending Result stays stored until a result arrives.
     */
    override fun onDetachedFromActivityForConfigChanges() {
        activityBinding?.removeRequestPermissionsResultListener(this)
        activity = null
        activityBinding = null
    }

    /**
     * Only rebinds the activity and listener; unlike onAttachedToActivity it does not start the
     * SDK again.
     */
    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        activity = binding.activity
        activityBinding = binding
        binding.addRequestPermissionsResultListener(this)
    }

    override fun onDetachedFromActivity() {
        activityBinding?.removeRequestPermissionsResultListener(this)
        activity = null
        activityBinding = null
    }

    // MethodCallHandler

    override fun onMethodCall(call: MethodCall, result: Result) {
        // getConversionData prefers a non-empty media_source string, else maps an af_status equal
        // to "Organic" to "organic", else returns "". Example: {media_source: "", af_status:
        // "Organic"} gives "organic"; {media_source: "x"} gives "x"; null data gives "".
        when (call.method) {
            // Notifications
            "requestNotificationPermission" -> requestNotificationPermission(result)
            "checkNotificationPermission" -> result.success(hasNotificationPermission())

            // AppsFlyer
            "initAppsflyer" -> initAppsflyer(call, result)
            "getConversionData" -> result.success((conversionData?.get("media_source") as? String)?.takeIf { it.isNotEmpty() } ?: conversionData?.get("af_status")?.takeIf { it == "Organic" }?.let { "organic" } ?: "")
            "getAppsflyerId" -> result.success(appsflyerUid ?: "")
            "setAppsflyerUserId" -> {
                // A missing or null argument is rejected before the SDK is touched; if the SDK was
                // never initialized the call still reports success.
                val userId = call.argument<String>("userId")
                if (userId != null) {
                    appsFlyer?.setCustomerUserId(userId)
                    result.success(null)
                } else {
                    result.error("INVALID_ARGUMENT", "userId is required", null)
                }
            }
            "getCampaignData" -> result.success(conversionData?.get("campaign") as? String ?: "")

            // Diia
            "isDiiaInstalled" -> {
                // getPackageInfo throws when the package is absent, so reaching true means it is
                // installed; a null context also yields false.
                val installed = context?.let {
                    try {
                        it.packageManager.getPackageInfo("ua.gov.diia.app", 0)
                        true
                    } catch (e: Exception) {
                        false
                    }
                } ?: false
                result.success(installed)
            }
            "launchDiiaIntent" -> {
                val url = call.argument<String>("url")
                if (url != null) {
                    launchDiiaIntent(url, result)
                } else {
                    result.error("INVALID_ARGUMENT", "url is required", null)
                }
            }
            "getInstallerPackage" -> {
                val installer = context?.let {
                    try {
                        // API 30 and above use getInstallSourceInfo; older versions use the
                        // deprecated call. A null installer or any exception becomes "".
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                            it.packageManager.getInstallSourceInfo(it.packageName).installingPackageName ?: ""
                        } else {
                            @Suppress("DEPRECATION")
                            it.packageManager.getInstallerPackageName(it.packageName) ?: ""
                        }
                    } catch (e: Exception) {
                        ""
                    }
                } ?: ""
                result.success(installer)
            }

            // URL Handling
            "isDiiaUrl" -> {
                val url = call.argument<String>("url")
                if (url != null) {
                    // Uri.parse does not validate, so a string with no host gives a null host,
                    // which the set does not contain, so the answer is false.
                    val isDiia = try {
                        val uri = Uri.parse(url)
                        diiaHosts.contains(uri.host)
                    } catch (e: Exception) {
                        false
                    }
                    result.success(isDiia)
                } else {
                    result.error("INVALID_ARGUMENT", "url is required", null)
                }
            }
            "handleIntentUri" -> {
                val intentUri = call.argument<String>("intentUri")
                if (intentUri != null) {
                    // Snapshot the activity so the same instance is used for the first launch and
                    // every fallback.
                    val currentActivity = activity
                    if (currentActivity == null) {
                        result.error("NO_ACTIVITY", "Activity not available", null)
                        return
                    }
                    try {
                        // Any failure here, whether parsing or no matching activity, falls through
                        // to the fallback chain below.
                        val intent = parseBrowsableIntent(intentUri)
                        currentActivity.startActivity(intent)
                        result.success(true)
                    } catch (e: Exception) {
                        // Try browser fallback from intent URI extras
                        try {
                            // Re-parses without the browsable restrictions only to read the
                            // browser_fallback_url extra; the Intent built here is never launched
                            // itself.
                            val intent = Intent.parseUri(intentUri, Intent.URI_INTENT_SCHEME)
                            val fallbackUrl = intent.getStringExtra("browser_fallback_url")
                            if (fallbackUrl != null) {
                                currentActivity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(fallbackUrl)))
                                result.success(true)
                            } else {
                                // Open Play Store fallback
                                currentActivity.startActivity(
                                    Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=ua.gov.diia.app"))
                                )
                                // False tells Dart that neither the target nor a fallback URL
                                // opened, only the store listing.
                                result.success(false)
                            }
                        } catch (fallbackError: Exception) {
                            result.error("INTENT_ERROR", "Failed to handle intent URI", fallbackError.message)
                        }
                    }
                } else {
                    result.error("INVALID_ARGUMENT", "intentUri is required", null)
                }
            }

            // App
            "moveToBackground" -> {
                // With no activity this does nothing yet still reports success.
                activity?.moveTaskToBack(true)
                result.success(null)
            }
            // Build config
            "getBuildConfigString" -> {
                val key = call.argument<String>("key")
                if (key == null) {
                    result.error("INVALID_ARGUMENT", "key is required", null)
                } else {
                    // Always returns an empty string
                    result.success("")
                }
            }

            else -> result.notImplemented()
        }
    }

    // Notifications

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ): Boolean {
        if (requestCode == REQUEST_CODE_NOTIFICATION_PERMISSION) {
            // An empty grantResults, as when the dialog is interrupted, counts as denied.
            val granted = grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED
            val pending = pendingPermissionResult
            // Cleared before answering, so a new request can be made as soon as Dart receives this
            // result.
            pendingPermissionResult = null
            pending?.success(granted)
            return true
        }
        return false
    }

    private fun hasNotificationPermission(): Boolean {
        val ctx = context ?: return false
        // From API 33 notification posting is a runtime permission; earlier versions only have the
        // user's notification toggle, read through NotificationManagerCompat.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ContextCompat.checkSelfPermission(ctx, Manifest.permission.POST_NOTIFICATIONS) ==
                PackageManager.PERMISSION_GRANTED
        } else {
            NotificationManagerCompat.from(ctx).areNotificationsEnabled()
        }
    }

    private fun requestNotificationPermission(result: Result) {
        val act = activity
        // Below API 33 there is no dialog to show, so the current enabled state is returned
        // directly and no activity is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (act != null) {
                if (hasNotificationPermission()) {
                    result.success(true)
                } else if (pendingPermissionResult != null) {
                    // One request at a time: the pending Result is answered when the dialog returns.
                    result.error("REQUEST_IN_PROGRESS", "Notification permission request already pending", null)
                } else {
                    // Stored before requestPermissions so the callback can always find it; the
                    // channel reply waits until the user answers.
                    pendingPermissionResult = result
                    ActivityCompat.requestPermissions(
                        act,
                        arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                        REQUEST_CODE_NOTIFICATION_PERMISSION
                    )
                }
            } else {
                result.error("NO_ACTIVITY", "Activity not available", null)
            }
        } else {
            result.success(hasNotificationPermission())
        }
    }

    // AppsFlyer

    private fun initAppsflyer(call: MethodCall, result: Result) {
        val devKey = call.argument<String>("devKey")
        val debugMode = call.argument<Boolean>("debugMode") ?: false
        val ctx = context

        if (devKey == null) {
            result.error("INVALID_ARGUMENT", "devKey is required", null)
            return
        }
        // Without a context the SDK cannot be set up, so this returns success but leaves
        // initialized false and appsFlyer set to null.
        if (ctx == null) {
            result.success(null)
            return
        }

        // getInstance returns the SDK's shared instance, so repeated init calls configure the same
        // object again.
        appsFlyer = AppsFlyerLib.getInstance()
        if (debugMode) {
            appsFlyer?.setDebugLog(true)
        }

        val conversionListener = object : AppsFlyerConversionListener {
            override fun onConversionDataSuccess(data: MutableMap<String, Any>?) {
                // toMap copies the map, so later changes the SDK makes to its mutable map do not
                // affect reads from this field.
                conversionData = data?.toMap()
                if (debugMode) {
                    println("AppsFlyer conversion data: $data")
                }
            }

            override fun onConversionDataFail(error: String?) {
                if (debugMode) {
                    println("AppsFlyer conversion error: $error")
                }
            }

            override fun onAppOpenAttribution(data: MutableMap<String, String>?) {}
            override fun onAttributionFailure(error: String?) {}
        }

        // init only configures the SDK; sessions begin with start, which needs an activity.
        appsFlyer?.init(devKey, conversionListener, ctx)

        // Start AppsFlyer with activity if available
        val act = activity
        // When no activity is attached yet, start and the UID read are deferred to
        // onAttachedToActivity through the initialized flag.
        if (act != null) {
            appsFlyer?.start(act)
        }

        // Get UID
        if (act != null) {
            appsflyerUid = appsFlyer?.getAppsFlyerUID(act)
        }

        initialized = true

        if (debugMode) {
            println("AppsFlyer initialized with ID: $appsflyerUid")
        }

        result.success(null)
    }

    // Intent URIs

    private fun parseBrowsableIntent(intentUri: String): Intent {
        // URI_INTENT_SCHEME parses intent: URIs, including extras such as browser_fallback_url,
        // into a full Intent.
        val intent = Intent.parseUri(intentUri, Intent.URI_INTENT_SCHEME)
        intent.addCategory(Intent.CATEGORY_BROWSABLE)
        // Clearing component and selector makes the system resolve the target from action, data
        // and categories, and BROWSABLE limits it to activities that accept links.
        intent.component = null
        intent.selector = null
        // Drops URI grant flags so the launched activity receives no URI permissions through this
        // Intent.
        intent.removeFlags(
            Intent.FLAG_GRANT_READ_URI_PERMISSION or
                Intent.FLAG_GRANT_WRITE_URI_PERMISSION or
                Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION or
                Intent.FLAG_GRANT_PREFIX_URI_PERMISSION
        )
        return intent
    }

    // Diia

    private fun launchDiiaIntent(url: String, result: Result) {
        val currentActivity = activity
        if (currentActivity == null) {
            result.error("NO_ACTIVITY", "Activity not available", null)
            return
        }

        try {
            val uri = Uri.parse(url)

            // Check if Diia is installed
            val isDiiaInstalled = context?.let {
                try {
                    it.packageManager.getPackageInfo("ua.gov.diia.app", 0)
                    true
                } catch (e: Exception) {
                    false
                }
            } ?: false

            // setPackage limits resolution to the installed app; FLAG_ACTIVITY_NEW_TASK starts it
            // in its own task.
            if (isDiiaInstalled) {
                val intent = Intent(Intent.ACTION_VIEW, uri).apply {
                    setPackage("ua.gov.diia.app")
                    addCategory(Intent.CATEGORY_BROWSABLE)
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                currentActivity.startActivity(intent)
                result.success(true)
            } else {
                // Open Play Store
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=ua.gov.diia.app")).apply {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                currentActivity.startActivity(intent)
                // False means the target app was missing and its store listing was opened instead.
                result.success(false)
            }
        } catch (e: Exception) {
            // Covers failures such as no activity able to handle the Intent, for example when no
            // store app handles market URIs.
            result.error("LAUNCH_ERROR", "Failed to launch Diia intent", e.message)
        }
    }
}
