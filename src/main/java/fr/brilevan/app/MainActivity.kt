/*
 * Hosts one full-screen WebView that shows a web guide, keeps a few HTTPS paths on one host inside
 * it and hands every other top-level link to other apps. The WebViewClient decides each navigation
 * through isInternal and openExternal. The WebChromeClient checks a page's geolocation request
 * against its origin and the app's location permission, parking one web callback in
 * geoOrigin/geoCallback until onRequestPermissionsResult answers it. geoPermissionRequestPending
 * is shared by onCreate's startup request and the prompt handler, so a prompt that arrives while a
 * request is open waits for that request's result. A short opening sound plays on fresh launches
 * and is released on stop or destroy, and back presses first ask the page to close its own
 * overlays.
 */
package fr.brilevan.app

import android.Manifest
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.os.Bundle
import android.view.ViewGroup
import android.view.WindowInsets
import android.webkit.GeolocationPermissions
import android.webkit.HttpAuthHandler
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.Toast
import java.util.Locale

class MainActivity : Activity() {
    /**
     * Created in onCreate and used by back handling, state saving and onDestroy, so none of these
     * may run before onCreate.
     */
    private lateinit var web: WebView
    /**
     * Holds at most one waiting web geolocation request; origin and callback are set together and
     * cleared together after the permission result.
     */
    private var geoOrigin: String? = null
    private var geoCallback: GeolocationPermissions.Callback? = null
    /**
     * True while a system request with code 101 is open, whether started at launch or by a page
     * prompt.
     */
    private var geoPermissionRequestPending = false

    /**
     * Non-null only while the opening sound is preparing or playing; listeners compare against it
     * to ignore a player that was already released.
     */
    private var openingPlayer: MediaPlayer? = null

    private fun releaseOpeningSound() {
        val player = openingPlayer ?: return
        // Clearing the field before release makes a repeated call a no-op, and this player's
        // pending listeners then see it as stale.
        openingPlayer = null
        try {
            player.release()
        } catch (_: Exception) {
        }
    }

    private fun playOpeningSound() {
        val audio = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // Plays only in normal ringer mode, so phones set to silent or vibrate stay quiet.
        if (audio.ringerMode != AudioManager.RINGER_MODE_NORMAL) return
        try {
            val player = MediaPlayer()
            // Stored before setup so the catch below can release a partly built player.
            openingPlayer = player
            player.setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build(),
            )
            // use closes the raw-resource descriptor once setDataSource has taken its offset and
            // length.
            resources.openRawResourceFd(R.raw.vha_whoosh).use { descriptor ->
                player.setDataSource(
                    descriptor.fileDescriptor,
                    descriptor.startOffset,
                    descriptor.length,
                )
            }
            // The identity checks stop a player already released by onStop or an error from
            // starting or releasing anything.
            player.setOnPreparedListener { if (openingPlayer === it) it.start() }
            player.setOnCompletionListener { if (openingPlayer === it) releaseOpeningSound() }
            player.setOnErrorListener { mp, _, _ ->
                if (openingPlayer === mp) releaseOpeningSound()
                // Returning true marks the error handled, so the completion listener is not also
                // called.
                true
            }
            // Preparing asynchronously keeps onCreate from blocking; playback starts in the
            // prepared listener.
            player.prepareAsync()
        } catch (_: Exception) {
            releaseOpeningSound()
        }
    }

    /**
     * Loaded when no state is restored; its host and path pass isInternal, so it stays in the
     * WebView.
     */
    private val home = "https://app-guide.example/DEV/index.html?app=1"
    private val trustedHost = "app-guide.example"

    private fun isInternal(uri: Uri): Boolean {
        fun isTrustedPort(value: Int): Boolean = when (value) {
            -1 -> true
            443 -> true
            else -> false
        }

        val path = uri.path

        return uri.scheme.equals("https", true) &&
            uri.host.equals(trustedHost, true) &&
            isTrustedPort(uri.port) &&
            (path == "/DEV/" || path == "/DEV/index.html")
    }

    /**
     * Always returns true, so the WebView never loads a non-internal URL itself: the link opens in
     * another app or is dropped.
     */
    private fun openExternal(uri: Uri): Boolean {
        // A URI without a scheme is dropped.
        val scheme = uri.scheme?.lowercase(Locale.ROOT) ?: return true
        if (scheme == "http" || scheme == "https") {
            // Try Chrome Custom Tabs first, falling back to a plain VIEW intent below.
            val customTabs = Intent(Intent.ACTION_VIEW, uri).apply {
                // With the package fixed, startActivity throws when that browser is absent, and
                // the plain VIEW intent below is tried.
                setPackage("com.android.chrome")
                addCategory(Intent.CATEGORY_BROWSABLE)
                putExtras(
                    Bundle().apply {
                        // The null session binder and the toolbar color extras make this a Custom
                        // Tabs intent whose toolbar matches the WebView background.
                        putBinder("android.support.customtabs.extra.SESSION", null)
                        putInt(
                            "android.support.customtabs.extra.TOOLBAR_COLOR",
                            Color.rgb(21, 60, 80),
                        )
                    },
                )
            }

            try {
                startActivity(customTabs)
                return true
            } catch (_: Exception) {
            }
        }

        // Only these schemes reach a plain VIEW intent; any other scheme is consumed without
        // opening anything.
        when (scheme) {
            "http", "https", "mailto", "tel", "sms", "geo" -> Unit
            else -> return true
        }

        val intent = Intent(Intent.ACTION_VIEW, uri)
        return try {
            startActivity(intent)
            true
        } catch (_: ActivityNotFoundException) {
            // The navigation is consumed even when no app can take the link.
            Toast.makeText(this, "Aucune application disponible pour ce lien", Toast.LENGTH_SHORT)
                .show()
            true
        } catch (_: Exception) {
            true
        }
    }

    @Suppress("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        web = WebView(this)
        web.setBackgroundColor(Color.rgb(21, 60, 80))
        val root = FrameLayout(this)
        root.setBackgroundColor(Color.rgb(16, 46, 78))
        root.addView(web, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        // From API 35, pads the root by the system bar and cutout insets so the page is not drawn
        // under them; the root's darker color fills the padding.
        if (Build.VERSION.SDK_INT >= 35) {
            root.setOnApplyWindowInsetsListener { view, insets ->
                val bars = insets.getInsets(WindowInsets.Type.systemBars() or WindowInsets.Type.displayCutout())
                view.setPadding(bars.left, bars.top, bars.right, bars.bottom)
                insets
            }
        }
        setContentView(root)

        // Skipped when the activity is recreated from saved state, such as after rotation.
        if (savedInstanceState == null) playOpeningSound()

        web.settings.javaScriptEnabled = true
        web.settings.domStorageEnabled = true
        // Page media waits for a tap, scripts cannot open windows on their own, and file, content
        // and mixed HTTP content are refused.
        web.settings.mediaPlaybackRequiresUserGesture = true
        web.settings.javaScriptCanOpenWindowsAutomatically = false
        web.settings.setGeolocationEnabled(true)
        web.settings.allowFileAccess = false
        web.settings.allowContentAccess = false
        web.settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW

        web.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(
                view: WebView,
                request: WebResourceRequest,
            ): Boolean {
                // Subframe navigations always load in place; only top-level navigations are
                // checked.
                if (!request.isForMainFrame) return false
                val uri = request.url
                return if (isInternal(uri)) false else openExternal(uri)
            }

            @Deprecated("Compatibilité avec les anciens WebView")
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                val uri = Uri.parse(url)
                return if (isInternal(uri)) false else openExternal(uri)
            }

            override fun onReceivedHttpAuthRequest(
                view: WebView,
                handler: HttpAuthHandler,
                host: String,
                realm: String,
            ) {
                // Declines any HTTP authentication challenge and shows a message instead of asking
                // for credentials.
                handler.cancel()
                Toast.makeText(
                    this@MainActivity,
                    "Le guide est momentanément indisponible",
                    Toast.LENGTH_LONG,
                ).show()
            }

            override fun onReceivedSslError(
                view: WebView,
                handler: SslErrorHandler,
                error: SslError,
            ) {
                // Any certificate error cancels the load.
                handler.cancel()
            }
        }

        web.webChromeClient = object : WebChromeClient() {
            override fun onGeolocationPermissionsShowPrompt(
                origin: String,
                callback: GeolocationPermissions.Callback,
            ) {
                // Unlike isInternal, the scheme and host are compared case-sensitively and no path
                // is checked.
                val uri = Uri.parse(origin)
                val isTrustedPort = when (uri.port) {
                    -1, 443 -> true
                    else -> false
                }
                if (
                    uri.scheme != "https" ||
                    uri.host != trustedHost ||
                    !isTrustedPort
                ) {
                    // Denied without retaining the choice (last argument false), so the page may
                    // ask again.
                    callback.invoke(origin, false, false)
                    return
                }

                val hasAppLocationPermission =
                    checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                        checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED

                if (hasAppLocationPermission) {
                    // Granted without retaining; either fine or coarse app permission is enough.
                    callback.invoke(origin, true, false)
                    return
                }

                // Deny any earlier pending prompt before replacing it with this one.
                geoCallback?.invoke(geoOrigin, false, false)
                geoOrigin = origin
                geoCallback = callback
                // When a request is already open, such as the one from onCreate, its result
                // answers the callback stored here.
                if (!geoPermissionRequestPending) {
                    geoPermissionRequestPending = true
                    requestPermissions(
                        arrayOf(
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION,
                        ),
                        101,
                    )
                }
            }
        }

        // Asks for location at launch when neither permission is held; the pending flag makes a
        // page prompt that arrives meanwhile wait for this result.
        if (
            checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
            checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
        ) {
            geoPermissionRequestPending = true
            requestPermissions(
                arrayOf(
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                ),
                101,
            )
        }

        // restoreState returns null when it cannot restore, so home loads both on a fresh start
        // and after a failed restore.
        val restored = savedInstanceState?.let { web.restoreState(it) }
        if (restored == null) web.loadUrl(home)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray,
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // 101 is the code used by both location requests.
        if (requestCode != 101) return

        geoPermissionRequestPending = false
        val callback = geoCallback
        if (callback != null) {
            // Any granted entry, fine or coarse, grants the page; an interrupted request with
            // empty results denies it.
            callback.invoke(geoOrigin, grantResults.any { it == PackageManager.PERMISSION_GRANTED }, false)
        }
        geoCallback = null
        geoOrigin = null
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Saves the WebView back/forward history so onCreate can restore it instead of reloading
        // home.
        web.saveState(outState)
        super.onSaveInstanceState(outState)
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // Lets the page close its own overlays first; returns 'handled' if it did.
        val script =
            "(function(){" +
                "if(window.__vhaDismissWelcome){var w=document.getElementById('vha-welcome-card');if(w&&!w.hidden){window.__vhaDismissWelcome();return 'handled'}}" +
                "var t=document.getElementById('vha-transport-panel');if(t&&!t.hidden&&t.classList.contains('vha-t-detail')){document.getElementById('vha-t-back')?.click();return 'handled'}" +
                "var s=document.getElementById('vha-app-sheet');if(s&&!s.hidden){document.getElementById('vha-app-sheet-close')?.click();return 'handled'}" +
                "if(document.documentElement.classList.contains('vha-menu-open')){document.getElementById('vha-app-menu')?.click();return 'handled'}" +
                "return 'continue'" +
                "})()"
        // The script result arrives JSON-encoded, so the handled case is compared with its quotes.
        web.evaluateJavascript(script) { response ->
            if (response != "\"handled\"") {
                // Otherwise steps back in WebView history, or moves the task to the background
                // rather than finishing the activity.
                if (web.canGoBack()) web.goBack() else moveTaskToBack(true)
            }
        }
    }

    override fun onStop() {
        // Stops the opening sound once the activity is no longer visible.
        releaseOpeningSound()
        super.onStop()
    }

    override fun onDestroy() {
        releaseOpeningSound()
        // The WebView must not be used after this call.
        web.destroy()
        super.onDestroy()
    }
}
