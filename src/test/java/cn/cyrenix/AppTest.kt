/*
 * Drives MainActivity and its helper activities under Robolectric to check web view setup, the
 * agreement dialog and its link spans, stored consent, storage-permission gating of the portal
 * load across SDK levels, back navigation, how the chrome client handles page permission requests,
 * and the SPUtil preference helper. Private helpers build an activity and drain the main looper,
 * reach into the dialog fragment's view, answer the most recent permission request, and
 * temporarily override Build.VERSION.SDK_INT. Within one test, state carries between start() calls
 * through the application's shared preferences and the permission grants set on the application
 * shadow.
 */
package cn.cyrenix

import android.Manifest.permission.*
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.pm.PackageManager.*
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Looper
import android.text.Spanned
import android.text.style.*
import android.webkit.*
import android.widget.*
import androidx.fragment.app.DialogFragment

import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.RuntimeEnvironment.getApplication
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class AppTest {
    /**
     * The URL expected as the web view's first load; Request also reports it as its origin, so the
     * prompt message begins with it.
     */
    private val portal = "https://portal.example"
    /**
     * The only resource Request asks for.
     */
    private val audio = PermissionRequest.RESOURCE_AUDIO_CAPTURE

    /**
     * setup() takes the activity through create, start and resume; idling the main looper then
     * runs any work posted while starting, so assertions see the finished first screen.
     */
    private fun start(): MainActivity {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        return activity
    }

    /**
     * Returns null when no fragment with this tag is attached, which is how a later start is shown
     * to skip the dialog.
     */
    private fun dialog(activity: MainActivity) =
        activity.supportFragmentManager.findFragmentByTag("CustomDialogFragment") as DialogFragment?

    private fun agreement(activity: MainActivity) =
        dialog(activity)!!.requireView().findViewById<TextView>(R.id.txt_agreement).text as Spanned

    /**
     * Idling after the click lets effects posted by the button handler run before the caller
     * asserts.
     */
    private fun click(activity: MainActivity, id: Int) {
        dialog(activity)!!.requireView().findViewById<Button>(id).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun web(activity: Activity, id: Int = R.id.web) = shadowOf(activity.findViewById<WebView>(id))

    /**
     * Replays the last request's code and permissions, so results pair with requestedPermissions
     * by position and the caller must pass one result per permission; it fails if nothing was
     * asked.
     */
    private fun answer(activity: Activity, vararg results: Int) {
        val asked = shadowOf(activity).lastRequestedPermission
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, results)
    }

    /**
     * Spans are sorted by start offset because getSpans gives no document order, so index 0 is the
     * first link in the text. onClick needs a View argument, so a throwaway WebView is passed. The
     * intent the click starts is then fed to a new activity of the expected class, whose web2 view
     * must load the given asset.
     */
    private fun openLink(index: Int, page: Class<out Activity>, asset: String): Activity {
        val activity = start()
        val text = agreement(activity)
        text.getSpans(0, text.length, ClickableSpan::class.java).sortedBy { text.getSpanStart(it) }[index].onClick(WebView(activity))
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(page.name, intent.component!!.className)
        val opened = Robolectric.buildActivity(page, intent).setup().get()
        assertEquals("file:///android_asset/$asset", web(opened, R.id.web2).lastLoadedUrl)
        return opened
    }

    /**
     * Overwriting the static field lets the app take branches for older SDKs; the finally block
     * restores it even when an assertion inside run throws.
     */
    private fun onSdk(sdk: Int, run: () -> Unit) {
        val was = Build.VERSION.SDK_INT
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        try { run() } finally { ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", was) }
    }

    /**
     * A fake page request with a fixed origin and one audio resource; granted stays null until
     * grant is called, so a test can tell grant, deny and neither apart.
     */
    private inner class Request : PermissionRequest() {
        var granted: List<String>? = null
        var denied = false
        override fun getOrigin(): Uri = Uri.parse(portal)
        override fun getResources() = arrayOf(audio)
        override fun grant(resources: Array<String>) { granted = resources.toList() }
        override fun deny() { denied = true }
    }

    @Test
    fun startSetsUpWebView() {
        val web = start().findViewById<WebView>(R.id.web)
        assertTrue(web.settings.javaScriptEnabled && web.settings.domStorageEnabled && web.settings.allowFileAccess)
        assertFalse(web.settings.mediaPlaybackRequiresUserGesture)
        assertEquals(WebSettings.LOAD_NO_CACHE, web.settings.cacheMode)
        assertTrue(shadowOf(web).webChromeClient is MyWebChromeClient)
    }

    @Test
    fun firstStartShowsAgreementDialogWithTwoBlueLinks() {
        val activity = start()
        assertFalse(dialog(activity)!!.isCancelable)
        val text = agreement(activity)
        // Both span types must cover exactly the same two words; comparing sets ignores the order
        // getSpans returns.
        for (span in listOf(ClickableSpan::class.java, ForegroundColorSpan::class.java)) {
            val words = text.getSpans(0, text.length, span).map { text.substring(text.getSpanStart(it), text.getSpanEnd(it)) }
            assertEquals(setOf("用户协议", "隐私政策"), words.toSet())
        }
        assertTrue(text.getSpans(0, text.length, ForegroundColorSpan::class.java).all { it.foregroundColor == Color.BLUE })
    }

    @Test
    fun userAgreementOpensMainActivity2AndBackCloses() {
        val page = openLink(0, MainActivity2::class.java, "privacy1.html")
        page.findViewById<Button>(R.id.btn_back).performClick()
        assertTrue(page.isFinishing)
    }

    @Test
    fun privacyPolicyOpensMainActivity3() {
        openLink(1, MainActivity3::class.java, "privacy2.html")
    }

    @Test
    fun agreeStoresPrivacyAndNextStartShowsNoDialog() {
        val activity = start()
        click(activity, R.id.btn_argYes)
        assertFalse(activity.isFinishing)
        // The preference written by the click is still there, so the second start() in this test
        // finds it and shows no dialog.
        assertTrue(SPUtil.getBoolean("privacy"))
        assertNull(dialog(start()))
    }

    @Test
    fun disagreeClosesMainActivity() {
        val activity = start()
        click(activity, R.id.btn_argNo)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun portalLoadsOnceWithoutStoragePermissionFromAndroid13() {
        // The controller is kept so the same activity can be paused and resumed later.
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        assertNull(shadowOf(controller.get()).lastRequestedPermission)
        assertEquals(portal, web(controller.get()).lastLoadedUrl)
        // Loading another URL before pause and resume shows that resuming does not reload the
        // portal: if it did, the last URL would be the portal again.
        controller.get().findViewById<WebView>(R.id.web).loadUrl("$portal/2")
        controller.pause().resume()
        assertEquals("$portal/2", web(controller.get()).lastLoadedUrl)
    }

    @Test
    fun storagePermissionLoadsPortalElseAsksForItBeforeAndroid13() = onSdk(Build.VERSION_CODES.Q) {
        // With both granted the portal loads at once; withdrawing only the write permission makes
        // the next start ask for both and load nothing until answered.
        shadowOf(getApplication()).grantPermissions(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE)
        assertEquals(portal, web(start()).lastLoadedUrl)
        shadowOf(getApplication()).denyPermissions(WRITE_EXTERNAL_STORAGE)
        val activity = start()
        assertNull(web(activity).lastLoadedUrl)
        val asked = shadowOf(activity).lastRequestedPermission.requestedPermissions
        assertEquals(listOf(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE), asked.toList())
        answer(activity, PERMISSION_GRANTED, PERMISSION_GRANTED)
        assertEquals(portal, web(activity).lastLoadedUrl)
    }

    @Test
    fun storageAnswerWithADenialShowsToastAndLoadsNothingButWriteIsNotNeededFromAndroid11() {
        // The cases are (Q, 0) read denied, (Q, 1) write denied and (R, 1) write denied; for
        // example (R, 1) builds [GRANTED, DENIED], and since write is ignored there, the portal
        // loads and no toast appears.
        for ((sdk, denied) in listOf(Build.VERSION_CODES.Q to 0, Build.VERSION_CODES.Q to 1, Build.VERSION_CODES.R to 1)) onSdk(sdk) {
            // Cleared each round so a toast from an earlier case is not read as this one's.
            ShadowToast.reset()
            val activity = start()
            answer(activity, *IntArray(2) { if (it == denied) PERMISSION_DENIED else PERMISSION_GRANTED })
            val needed = sdk == Build.VERSION_CODES.Q
            assertEquals(if (needed) null else portal, web(activity).lastLoadedUrl)
            assertEquals(if (needed) "没有读写权限" else null, ShadowToast.getTextOfLatestToast())
        }
    }

    @Test
    fun backGoesBackInWebViewElseCloses() {
        val activity = start()
        // Two entries let the web view go back; after one goBack a single entry is left, so the
        // second back press finishes the activity instead.
        web(activity).pushEntryToHistory("$portal/1")
        web(activity).pushEntryToHistory("$portal/2")
        activity.onBackPressed()
        assertEquals(1, web(activity).goBackInvocations)
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun pageRequestWithoutMicrophoneIsDeniedAndOpensPerMissionActivity4() {
        // RECORD_AUDIO is not granted here, so the client denies the page and starts
        // PerMissionActivity4 rather than prompting.
        val activity = start()
        val request = Request()
        web(activity).webChromeClient.onPermissionRequest(request)
        assertTrue(request.denied)
        assertEquals(PerMissionActivity4::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun pageRequestWithMicrophoneAsksAndAllowGrantsOrDenyDenies() {
        shadowOf(getApplication()).grantPermissions(RECORD_AUDIO)
        val activity = start()
        // Each button gets a fresh Request on the same activity; getLatestAlertDialog returns the
        // prompt that request just opened.
        for (button in listOf(AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE)) {
            val request = Request()
            web(activity).webChromeClient.onPermissionRequest(request)
            val alert = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
            // The message is the origin, fixed text, a newline, then the requested resources.
            assertEquals("$portal 请求使用以下权限：\n$audio", shadowOf(alert).message.toString())
            alert.getButton(button).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(if (button == AlertDialog.BUTTON_POSITIVE) listOf(audio) else null, request.granted)
            assertEquals(button == AlertDialog.BUTTON_NEGATIVE, request.denied)
        }
    }

    @Test
    fun perMissionActivity4AsksForMicrophoneAndClosesAfterAnswer() {
        // Each result gets a new activity; a toast is expected only after a denial.
        for (result in listOf(PERMISSION_GRANTED, PERMISSION_DENIED)) {
            ShadowToast.reset()
            val activity = Robolectric.buildActivity(PerMissionActivity4::class.java).setup().get()
            assertEquals(listOf(RECORD_AUDIO), shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
            answer(activity, result)
            assertTrue(activity.isFinishing)
            assertEquals(if (result == PERMISSION_DENIED) "没有录音权限" else null, ShadowToast.getTextOfLatestToast())
        }
    }

    @Test
    fun spUtilStoresEachSupportedTypeAndRefusesOthers() {
        // One value of each type putBase accepts; the Double further down is rejected with
        // IllegalArgumentException.
        for ((key, value) in listOf("i" to 1, "b" to true, "f" to 1.5f, "l" to 2L, "s" to "text")) {
            assertEquals(true, SPUtil.putBase(key, value))
        }
        // Reading the file directly by its name checks that each value was stored as its own type
        // and not as text.
        val sp = getApplication().getSharedPreferences("cn.cyrenix", Context.MODE_PRIVATE)
        assertEquals(listOf<Any>(1, 1.5f, 2L), listOf(sp.getInt("i", 0), sp.getFloat("f", 0f), sp.getLong("l", 0)))
        assertTrue(SPUtil.getBoolean("b"))
        assertEquals("text", SPUtil.getString("s"))
        // A missing key reads back as an empty string, not null.
        assertEquals("", SPUtil.getString("missing"))
        assertThrows(IllegalArgumentException::class.java) { SPUtil.putBase("d", 1.0) }
    }
}
