/*
 * Drives MainActivity under Robolectric and checks its layout, where links go, how geolocation
 * prompts are answered, the opening sound's lifecycle and the back key. Each test starts the
 * activity through launch(), reaches the WebView the activity built, and calls that WebView's
 * WebViewClient or WebChromeClient directly, the way WebView itself would. Started intents are
 * read one at a time from the application's queue, so launch() removes the location request made
 * during creation before a test looks for links. The hooks in sound() record every MediaPlayer as
 * it is created, and answers collects every geolocation reply in the order given.
 */
package fr.brilevan.app

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.media.AudioManager
import android.net.Uri
import android.net.http.SslError
import android.view.ViewGroup
import android.webkit.GeolocationPermissions
import android.webkit.HttpAuthHandler
import android.webkit.SslErrorHandler
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.FrameLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * The first URL the activity must load. Tests compare it against the WebView's last loaded
     * URL.
     */
    private val home = "https://app-guide.example/DEV/index.html?app=1"
    /**
     * Filled by the create listener in sound(), with one entry for each MediaPlayer the activity
     * builds, in creation order.
     */
    private val players = mutableListOf<ShadowMediaPlayer>()
    /**
     * Each geolocation reply as origin and grant. A prompt that is still waiting adds nothing.
     */
    private val answers = mutableListOf<Pair<String?, Boolean>>()
    /**
     * If a reply asks WebView to remember the decision, assertFalse(retain) fails the test.
     */
    private val callback = GeolocationPermissions.Callback { origin, allow, retain ->
        assertFalse(retain)
        answers += origin to allow
    }

    @Before
    fun sound() {
        // Robolectric decodes no audio: each data source is given a length, and its offset names it.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(400, 0) }
        ShadowMediaPlayer.setCreateListener { _, shadow -> players += shadow }
        // The sound test builds the same "at <startOffset>" name from R.raw.vha_whoosh, so a match
        // shows which resource was played.
        DataSource.setFileDescriptorTransform { _, offset -> "at $offset" }
    }

    /**
     * The permission intent that launch() drained from the queue. It is null when the activity
     * started nothing, and answer() replies against it.
     */
    private var permissionRequest: Intent? = null

    // Keeps the location request that onCreate starts, so that started() sees only links.
    private fun launch(): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java).setup().also { permissionRequest = started() }

    // Answers the open location request the way the system does, through dispatchActivityResult.
    private fun ActivityController<MainActivity>.answer(vararg results: Int) {
        // Results pair with these names by index. For example, answer(DENIED, GRANTED) means fine
        // location is denied and coarse location is granted.
        val names = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        // With no results, data is null and an empty permission result is delivered. The chained
        // putExtra calls apply only to Intent() in the else branch.
        val data = if (results.isEmpty()) null else Intent()
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results)
        // The reply is matched to the recorded request. The !! fails if launch() captured no
        // request.
        shadowOf(get()).receiveResult(permissionRequest!!, Activity.RESULT_OK, data)
    }

    /**
     * Follows content, then its first child (the root FrameLayout), then that layout's first
     * child. This breaks if the activity reorders its views.
     */
    private val ActivityController<MainActivity>.web: WebView
        get() = (get().findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup).getChildAt(0) as WebView

    /**
     * Returns shouldOverrideUrlLoading's answer. False means WebView loads the URL in place. True
     * means the activity took the link, either by opening it elsewhere or by dropping it.
     */
    private fun ActivityController<MainActivity>.go(url: String, mainFrame: Boolean = true): Boolean =
        shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, object : WebResourceRequest {
            override fun getUrl() = Uri.parse(url)
            override fun isForMainFrame() = mainFrame
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        })

    /**
     * The reply comes later through callback into answers, or does not come while a permission
     * request is pending.
     */
    private fun ActivityController<MainActivity>.prompt(origin: String) =
        shadowOf(web).webChromeClient.onGeolocationPermissionsShowPrompt(origin, callback)

    /**
     * nextStartedActivity removes the intent it returns, so each call consumes one intent and
     * gives null once the queue is empty.
     */
    private fun started(): Intent? = shadowOf(app).nextStartedActivity

    @Test
    fun launchShowsTheGuideInAFullScreenWebView() {
        val web = launch().web
        val root = web.parent as FrameLayout
        assertEquals(Color.rgb(16, 46, 78), (root.background as ColorDrawable).color)
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, web.layoutParams.width)
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, web.layoutParams.height)
        assertEquals(home, shadowOf(web).lastLoadedUrl)
        assertTrue(web.settings.javaScriptEnabled)
        assertFalse(web.settings.allowFileAccess)
    }

    @Test
    fun internalLinksStayAndOutsideLinksOpenInCustomTabs() {
        val activity = launch()
        // An internal URL loads in place and starts nothing.
        assertFalse(activity.go("https://app-guide.example/DEV/"))
        assertNull(started())
        assertTrue(activity.go("https://example.org/page"))
        val tab = started()!!
        assertEquals("com.android.chrome", tab.`package`)
        assertEquals(Uri.parse("https://example.org/page"), tab.data)
        // The Custom Tabs toolbar extra carries the colour, and the intent is aimed at Chrome's
        // package.
        assertEquals(Color.rgb(21, 60, 80), tab.getIntExtra("android.support.customtabs.extra.TOOLBAR_COLOR", 0))
    }

    @Test
    fun onlyHttpsOnTheGuideHostPortAndPathsIsInternal() {
        val activity = launch()
        assertTrue(activity.go("http://app-guide.example/DEV/"))
        assertTrue(activity.go("https://other.example/DEV/"))
        assertTrue(activity.go("https://app-guide.example:8443/DEV/"))
        assertTrue(activity.go("https://app-guide.example/DEV/other.html"))
        assertFalse(activity.go("https://APP-GUIDE.example:443/DEV/index.html"))
        @Suppress("DEPRECATION")
        assertTrue(shadowOf(activity.web).webViewClient.shouldOverrideUrlLoading(activity.web, "https://other.example/"))
    }

    @Test
    fun subframesLoadInPlace() {
        // A subframe returns false even on a foreign host, so it never leaves the WebView.
        assertFalse(launch().go("https://other.example/frame", mainFrame = false))
        assertNull(started())
    }

    @Test
    fun withoutChromeAPlainViewIntentOpensTheLink() {
        val activity = launch()
        // With activity checking on, a start that nothing resolves fails. Only the registered
        // browser resolves here, so the Chrome intent cannot be used and a package-less
        // ACTION_VIEW is started.
        shadowOf(app).checkActivities(true)
        val view = Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org/"))
        shadowOf(app.packageManager).addResolveInfoForIntent(view, ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "browser"; name = "Browser" }
        })
        assertTrue(activity.go("https://example.org/"))
        val plain = started()!!
        assertNull(plain.`package`)
        assertEquals(Intent.ACTION_VIEW, plain.action)
    }

    @Test
    fun appSchemesReachViewAndOthersAreDropped() {
        val activity = launch()
        // Each of these schemes starts an intent carrying the same URI.
        for (link in listOf("mailto:a@b.fr", "tel:0102030405", "sms:0102030405", "geo:48.8,2.3")) {
            assertTrue(activity.go(link))
            assertEquals(Uri.parse(link), started()!!.data)
        }
        // These are taken (true) but start nothing: ftp, intent: and a relative link.
        for (link in listOf("ftp://app-guide.example/f", "intent://x", "page.html")) {
            assertTrue(activity.go(link))
            assertNull(started())
        }
    }

    @Test
    fun aLinkThatNoAppTakesShowsAToast() {
        val activity = launch()
        // No resolver is registered, so the mailto start fails and the activity shows a toast
        // instead.
        shadowOf(app).checkActivities(true)
        assertTrue(activity.go("mailto:a@b.fr"))
        assertEquals("Aucune application disponible pour ce lien", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun authChallengesAndSslErrorsAreCancelled() {
        val activity = launch()
        val client = shadowOf(activity.web).webViewClient
        var cancels = 0
        // The handlers count cancel() calls. The HTTP auth challenge also shows the unavailability
        // toast.
        client.onReceivedHttpAuthRequest(activity.web, object : HttpAuthHandler() {
            override fun cancel() { cancels++ }
        }, "app-guide.example", "guide")
        assertEquals(1, cancels)
        assertEquals("Le guide est momentanément indisponible", ShadowToast.getTextOfLatestToast())
        client.onReceivedSslError(activity.web, object : SslErrorHandler() {
            override fun cancel() { cancels++ }
        }, SslError(SslError.SSL_UNTRUSTED, null as android.net.http.SslCertificate?, home))
        assertEquals(2, cancels)
    }

    @Test
    fun geolocationIsGrantedToTheGuideWhenTheAppHoldsLocation() {
        // Coarse location alone is enough. When it is already held, launch asks for nothing and
        // the guide's prompt is granted at once.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        val activity = launch()
        assertNull(shadowOf(activity.get()).lastRequestedPermission)
        activity.prompt("https://app-guide.example")
        assertEquals(listOf("https://app-guide.example" to true), answers)
    }

    @Test
    fun geolocationIsDeniedToOtherOrigins() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val activity = launch()
        // Only the https guide origin is granted. The same host over http is denied like a foreign
        // host.
        activity.prompt("https://other.example")
        activity.prompt("http://app-guide.example")
        assertEquals(listOf("https://other.example" to false, "http://app-guide.example" to false), answers)
    }

    @Test
    fun withoutPermissionThePromptWaitsForTheLaunchRequest() {
        val activity = launch()
        // Without permission, launch itself requests location, using request code 101.
        assertEquals(101, shadowOf(activity.get()).lastRequestedPermission.requestCode)
        activity.prompt("https://app-guide.example")
        assertTrue(answers.isEmpty())
        // Fine location is denied and coarse is granted, which is enough, so the waiting prompt is
        // granted.
        activity.answer(PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED)
        assertEquals(listOf("https://app-guide.example" to true), answers)
    }

    @Test
    fun aSecondPromptDeniesTheFirstAndAnEmptyResultDeniesIt() {
        val activity = launch()
        activity.answer()
        activity.prompt("https://app-guide.example")
        permissionRequest = started()!!
        // A second prompt while the first waits denies the first at once and starts no new
        // request. The later empty result then denies the second, which is recorded under the
        // origin as given.
        activity.prompt("https://app-guide.example:443")
        assertEquals(listOf("https://app-guide.example" to false), answers)
        assertNull(started())
        activity.answer()
        assertEquals(listOf("https://app-guide.example" to false, "https://app-guide.example:443" to false), answers)
    }

    @Test
    fun theOpeningSoundPlaysOnLaunchAndIsReleasedOnStop() {
        val activity = launch()
        val player = players.single()
        assertEquals(ShadowMediaPlayer.State.STARTED, player.state)
        // Reads the raw resource's offset the same way sound() named it.
        val offset = app.resources.openRawResourceFd(R.raw.vha_whoosh).use { it.startOffset }
        assertEquals(DataSource.toDataSource("at $offset"), player.dataSource)
        // END means the player was released after pause and stop.
        activity.pause().stop()
        assertEquals(ShadowMediaPlayer.State.END, player.state)
    }

    @Test
    fun silentOrVibrateRingerModePlaysNothing() {
        val audio = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // In vibrate mode, no player is ever created.
        audio.ringerMode = AudioManager.RINGER_MODE_VIBRATE
        launch()
        assertTrue(players.isEmpty())
    }

    @Test
    fun aRecreatedActivityRestoresItsHistoryInsteadOfLoadingHome() {
        val activity = launch()
        shadowOf(activity.web).pushEntryToHistory("https://app-guide.example/DEV/")
        activity.recreate()
        assertNotEquals(home, shadowOf(activity.web).lastLoadedUrl)
        assertEquals("https://app-guide.example/DEV/", activity.web.copyBackForwardList().currentItem?.url)
        assertEquals(1, players.size)
    }

    @Test
    fun backAsksThePageThenGoesBackThenMovesTheTaskToBack() {
        val activity = launch()
        val web = shadowOf(activity.web)
        // onBackPressed asks the page through evaluateJavascript. The test supplies the page's
        // JSON-quoted reply through the recorded callback.
        fun back(answer: String) {
            @Suppress("DEPRECATION")
            activity.get().onBackPressed()
            web.lastEvaluatedJavascriptCallback.onReceiveValue(answer)
        }
        web.setCanGoBack(true)
        // A "handled" reply stops there: no goBack and no task move.
        back("\"handled\"")
        assertEquals(0, web.goBackInvocations)
        assertFalse(shadowOf(activity.get()).isTaskMovedToBack)
        back("\"continue\"")
        assertEquals(1, web.goBackInvocations)
        web.setCanGoBack(false)
        // "continue" with no history left moves the task to the back.
        back("\"continue\"")
        assertEquals(1, web.goBackInvocations)
        assertTrue(shadowOf(activity.get()).isTaskMovedToBack)
    }

    @Test
    fun destroyReleasesTheSoundAndTheWebView() {
        // Destroyed straight from onCreate, so onStop does not release the sound first.
        val activity = Robolectric.buildActivity(MainActivity::class.java).create()
        // The shadow is taken before destroy so that the destroy call can still be checked
        // afterwards.
        val web = shadowOf(activity.web)
        activity.destroy()
        assertEquals(ShadowMediaPlayer.State.END, players.single().state)
        assertTrue(web.wasDestroyCalled())
    }
}
