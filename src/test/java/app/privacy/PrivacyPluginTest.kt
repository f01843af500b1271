/*
 * Drives PrivacyPlugin through the channel and activity binding as Dart and the Flutter host
 * would, under Robolectric, and checks its replies, the intents it starts and the Android state it
 * changes. Each test gets a new plugin attached first to the engine, then to the activity. call()
 * collects replies synchronously, so an empty list means the plugin is still holding the result.
 * Packages, permissions and resolvable intents are set through Robolectric shadows, and AppsFlyer
 * is mocked statically only where a test must reach its conversion listener.
 */
package app.privacy

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.net.Uri
import com.appsflyer.AppsFlyerConversionListener
import com.appsflyer.AppsFlyerLib
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.ArgumentCaptor
import org.mockito.ArgumentMatchers.any
import org.mockito.ArgumentMatchers.eq
import org.mockito.Mockito.mock
import org.mockito.Mockito.mockStatic
import org.mockito.Mockito.verify
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PrivacyPluginTest {
    /**
     * JUnit builds a new instance of this class for every test, so each test starts with its own
     * messenger, plugin and activity.
     */
    private val app = RuntimeEnvironment.getApplication()
    private val messenger = BinaryMessenger()
    private val plugin = PrivacyPlugin()
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    /**
     * The same binding goes to the plugin and to permissionResult, so results delivered here reach
     * whatever permission listener the plugin has added to it.
     */
    private val binding = ActivityPluginBinding(activity)
    /**
     * The store address that both Diia launch paths fall back to when Diia is absent.
     */
    private val market = "market://details?id=ua.gov.diia.app"

    @Before
    fun attach() {
        plugin.onAttachedToEngine(FlutterPluginBinding(app, messenger))
        plugin.onAttachedToActivity(binding)
    }

    /** Sends a call over the channel as Dart does; the replies that came so far, errors as "error CODE". */
    private fun call(method: String, vararg arguments: Pair<String, Any>): List<Any?> {
        // The handler may keep the Result after returning, so a later reply, such as a permission
        // answer, is appended to the list the caller already holds.
        val replies = mutableListOf<Any?>()
        messenger.send("privacy_plugin", MethodCall(method, mapOf(*arguments)), object : MethodChannel.Result {
            override fun success(result: Any?) { replies += result }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { replies += "error $errorCode" }
            override fun notImplemented() { replies += "not implemented" }
        })
        return replies
    }

    /**
     * Always names POST_NOTIFICATIONS and returns the binding's answer, true when a listener
     * handled the code; an empty grantResults is allowed, and the plugin treats it as a denial.
     */
    private fun permissionResult(requestCode: Int, vararg grantResults: Int) =
        binding.onRequestPermissionsResult(requestCode, arrayOf(Manifest.permission.POST_NOTIFICATIONS), grantResults)

    private fun started(): Intent? = shadowOf(activity).nextStartedActivity

    private fun installDiia() = shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "ua.gov.diia.app" })

    @Suppress("DEPRECATION")
    private fun resolvable(url: String) = shadowOf(app.packageManager).addResolveInfoForIntent(
        Intent(Intent.ACTION_VIEW, Uri.parse(url)),
        ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "browser"; name = "Browser" } },
    )

    /** AppsFlyer's server is not reached here, so conversion data comes through the listener caught from a mock. */
    private fun withMockAppsFlyer(block: (AppsFlyerLib) -> Unit) = mockStatic(AppsFlyerLib::class.java).use { statics ->
        val appsFlyer = mock(AppsFlyerLib::class.java)
        // getInstance() returns the mock only inside the use block; closing the static mock
        // restores the real method afterwards.
        statics.`when`<AppsFlyerLib> { AppsFlyerLib.getInstance() }.thenReturn(appsFlyer)
        block(appsFlyer)
    }

    // Lifecycle

    @Test
    fun engineDetachClearsTheHandler() {
        // Detaching clears the channel's handler, so the messenger has nothing to deliver to and
        // send returns false.
        plugin.onDetachedFromEngine(FlutterPluginBinding(app, messenger))
        assertFalse(messenger.send("privacy_plugin", MethodCall("isDiiaInstalled", null), mock(MethodChannel.Result::class.java)))
    }

    @Test
    fun activityDetachAndConfigChangeReattach() {
        plugin.onDetachedFromActivityForConfigChanges()
        // A config-change detach also removes the permission listener, so the result is left
        // unhandled and the call returns false.
        assertFalse(permissionResult(8372, PackageManager.PERMISSION_GRANTED))
        for (method in listOf("requestNotificationPermission", "launchDiiaIntent", "handleIntentUri")) {
            // Both argument keys are sent so every method has what it needs and fails only for
            // lacking an activity.
            assertEquals(listOf("error NO_ACTIVITY"), call(method, "url" to "https://diia.app", "intentUri" to "https://diia.app"))
        }
        plugin.onReattachedToActivityForConfigChanges(binding)
        // Diia is not installed, so after reattaching launchDiiaIntent works again and replies
        // false after opening the store page.
        assertEquals(listOf(false), call("launchDiiaIntent", "url" to "https://diia.app"))
        assertEquals(emptyList<Any?>(), call("requestNotificationPermission"))
        assertTrue(permissionResult(8372, PackageManager.PERMISSION_GRANTED))
        plugin.onDetachedFromActivity()
        assertFalse(permissionResult(8372, PackageManager.PERMISSION_GRANTED))
        assertEquals(listOf("error NO_ACTIVITY"), call("launchDiiaIntent", "url" to "https://diia.app"))
    }

    @Test
    fun appsFlyerStartsWhenAnActivityAttachesAfterInit() {
        plugin.onDetachedFromActivity()
        // Without an activity initAppsflyer still replies null, but the id stays empty; it fills
        // in only after an activity attaches.
        assertEquals(listOf(null), call("initAppsflyer", "devKey" to "key"))
        assertEquals(listOf(""), call("getAppsflyerId"))
        plugin.onAttachedToActivity(binding)
        assertTrue((call("getAppsflyerId").single() as String).isNotEmpty())
    }

    // Notifications

    @Test
    fun checkNotificationPermission() {
        assertEquals(listOf(false), call("checkNotificationPermission"))
        // Robolectric starts with the permission denied; once granted, a request replies true at
        // once without asking the user.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        assertEquals(listOf(true), call("checkNotificationPermission"))
        assertEquals(listOf(true), call("requestNotificationPermission"))
    }

    @Test
    fun requestNotificationPermissionRepliesOnceTheUserAnswers() {
        val replies = call("requestNotificationPermission")
        assertEquals(emptyList<Any?>(), replies)
        val request = shadowOf(activity).lastRequestedPermission
        // 8372 is the request code the plugin's listener answers; results with any other code are
        // left to other listeners.
        assertEquals(8372 to listOf(Manifest.permission.POST_NOTIFICATIONS), request.requestCode to request.requestedPermissions.toList())
        // A second request while one is pending fails at once and leaves the first one waiting.
        assertEquals(listOf("error REQUEST_IN_PROGRESS"), call("requestNotificationPermission"))
        assertTrue(permissionResult(8372, PackageManager.PERMISSION_GRANTED))
        assertEquals(listOf(true), replies)
    }

    @Test
    fun permissionListenerBranches() {
        val replies = call("requestNotificationPermission")
        assertFalse(permissionResult(1234, PackageManager.PERMISSION_GRANTED))
        assertEquals(emptyList<Any?>(), replies)
        // No grant results count as a denial, so the pending request replies false.
        assertTrue(permissionResult(8372))
        assertEquals(listOf(false), replies)
        // A later result with the plugin's code is still reported as handled, but no second reply
        // is sent, since the request already got one.
        assertTrue(permissionResult(8372, PackageManager.PERMISSION_GRANTED))
        assertEquals(listOf(false), replies)
    }

    // AppsFlyer

    @Test
    fun initAppsflyerFillsTheAppsflyerId() {
        assertEquals(listOf(""), call("getAppsflyerId"))
        assertEquals(listOf(null), call("initAppsflyer", "devKey" to "key", "debugMode" to true))
        assertTrue((call("getAppsflyerId").single() as String).isNotEmpty())
    }

    @Test
    fun setAppsflyerUserId() = withMockAppsFlyer { appsFlyer ->
        call("initAppsflyer", "devKey" to "key")
        // The id is passed straight to setCustomerUserId on the instance from getInstance().
        assertEquals(listOf(null), call("setAppsflyerUserId", "userId" to "user-1"))
        verify(appsFlyer).setCustomerUserId("user-1")
    }

    @Test
    fun conversionAndCampaignData() = withMockAppsFlyer { appsFlyer ->
        call("initAppsflyer", "devKey" to "key")
        assertEquals(listOf(""), call("getConversionData"))
        assertEquals(listOf(""), call("getCampaignData"))
        val listener = ArgumentCaptor.forClass(AppsFlyerConversionListener::class.java)
        // Catches the conversion listener the plugin hands init with its dev key, and checks that
        // tracking starts on the activity.
        verify(appsFlyer).init(eq("key"), listener.capture(), any())
        verify(appsFlyer).start(activity)
        listener.value.onConversionDataSuccess(mutableMapOf<String, Any>("media_source" to "facebook", "af_status" to "Organic", "campaign" to "spring"))
        assertEquals(listOf("facebook"), call("getConversionData"))
        assertEquals(listOf("spring"), call("getCampaignData"))
        // An empty media_source with af_status Organic gives organic, and a missing campaign gives
        // an empty campaign reply.
        listener.value.onConversionDataSuccess(mutableMapOf<String, Any>("media_source" to "", "af_status" to "Organic"))
        assertEquals(listOf("organic"), call("getConversionData"))
        assertEquals(listOf(""), call("getCampaignData"))
        // With no media_source and a non-organic status, the reply is empty.
        listener.value.onConversionDataSuccess(mutableMapOf<String, Any>("af_status" to "Non-organic"))
        assertEquals(listOf(""), call("getConversionData"))
    }

    // Diia

    @Test
    fun isDiiaInstalled() {
        assertEquals(listOf(false), call("isDiiaInstalled"))
        installDiia()
        assertEquals(listOf(true), call("isDiiaInstalled"))
    }

    @Test
    fun launchDiiaIntent() {
        // Without Diia the call replies false and opens the store page instead.
        assertEquals(listOf(false), call("launchDiiaIntent", "url" to "https://diia.app/sign"))
        assertEquals(Uri.parse(market), started()!!.data)
        installDiia()
        // With Diia installed, the URL opens in a VIEW intent restricted to Diia's package.
        assertEquals(listOf(true), call("launchDiiaIntent", "url" to "https://diia.app/sign"))
        val intent = started()!!
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(Uri.parse("https://diia.app/sign"), intent.data)
        assertEquals("ua.gov.diia.app", intent.`package`)
    }

    @Test
    fun launchDiiaIntentThatCannotStart() {
        // checkActivities(true) makes starting an intent that no activity resolves throw; here
        // even the store page cannot open, which the plugin reports as LAUNCH_ERROR.
        shadowOf(app).checkActivities(true)
        assertEquals(listOf("error LAUNCH_ERROR"), call("launchDiiaIntent", "url" to "https://diia.app/sign"))
    }

    @Test
    fun getInstallerPackage() {
        assertEquals(listOf(""), call("getInstallerPackage"))
        shadowOf(app.packageManager).setInstallSourceInfo(app.packageName, "com.android.vending", "com.android.vending")
        assertEquals(listOf("com.android.vending"), call("getInstallerPackage"))
    }

    @Test
    fun isDiiaUrlMatchesExactHostsOnly() {
        // The host must equal one of Diia's hosts exactly; a subdomain does not match, and a
        // string without a scheme has no host to match.
        assertEquals(listOf(true), call("isDiiaUrl", "url" to "https://diia.app/sign"))
        assertEquals(listOf(true), call("isDiiaUrl", "url" to "https://diia.page.link/x"))
        assertEquals(listOf(false), call("isDiiaUrl", "url" to "https://sub.diia.app/sign"))
        assertEquals(listOf(false), call("isDiiaUrl", "url" to "diia.app"))
    }

    // Intent URIs

    @Test
    fun handleIntentUriStartsTheNarrowedIntent() {
        // The URI asks for a component, a selector and extra launch flags; the plugin keeps only
        // the data, adds BROWSABLE, clears component and selector, and sets only
        // FLAG_ACTIVITY_NEW_TASK.
        val uri = "intent://diia.app/sign#Intent;scheme=https;component=ua.gov.diia.app/.Main;launchFlags=0x100000c3;SEL;package=x;end"
        assertEquals(listOf(true), call("handleIntentUri", "intentUri" to uri))
        val intent = started()!!
        assertEquals(Uri.parse("https://diia.app/sign"), intent.data)
        assertTrue(intent.hasCategory(Intent.CATEGORY_BROWSABLE))
        assertNull(intent.component)
        assertNull(intent.selector)
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, intent.flags)
    }

    @Test
    fun handleIntentUriFallbacks() {
        // Fallbacks in order: with nothing resolvable the call fails with INTENT_ERROR; once the
        // store page resolves it opens and the reply is false; a resolvable, percent-encoded
        // browser_fallback_url opens instead and the reply is true.
        shadowOf(app).checkActivities(true)
        val target = "intent://diia.app/sign#Intent;scheme=diia;"
        assertEquals(listOf("error INTENT_ERROR"), call("handleIntentUri", "intentUri" to target + "end"))
        resolvable(market)
        assertEquals(listOf(false), call("handleIntentUri", "intentUri" to target + "end"))
        assertEquals(Uri.parse(market), started()!!.data)
        resolvable("https://diia.app/web")
        assertEquals(listOf(true), call("handleIntentUri", "intentUri" to target + "S.browser_fallback_url=https%3A%2F%2Fdiia.app%2Fweb;end"))
        assertEquals(Uri.parse("https://diia.app/web"), started()!!.data)
    }

    // App, build config and the rest

    @Test
    fun moveToBackground() {
        assertEquals(listOf(null), call("moveToBackground"))
        assertTrue(shadowOf(activity).isTaskMovedToBack)
    }

    @Test
    fun getBuildConfigString() = assertEquals(listOf(""), call("getBuildConfigString", "key" to "API_URL"))

    @Test
    fun unknownMethodIsNotImplemented() = assertEquals(listOf("not implemented"), call("unknownMethod"))

    @Test
    fun requiredArgumentsMissing() {
        // Each of these fails with INVALID_ARGUMENT when sent with no arguments; the method name
        // is the assertion message, naming the one that failed.
        for (method in listOf("initAppsflyer", "setAppsflyerUserId", "launchDiiaIntent", "isDiiaUrl", "handleIntentUri", "getBuildConfigString")) {
            assertEquals(method, listOf("error INVALID_ARGUMENT"), call(method))
        }
    }
}
