/*
 * The README's start command, not a test: `mvn -q test -Dtest=StartApp`. Robolectric stands for the
 * Android device: this starts the activity that the manifest's launcher entry names, as a launcher
 * would, and prints what came up. The guide's server is not reached; the WebView records its load.
 */
package fr.brilevan.app

import android.app.Activity
import android.view.ViewGroup
import android.webkit.WebView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer

@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        // Robolectric decodes no audio; it is given the placeholder sound's length, 0.4 s.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(400, 0) }
        var player: ShadowMediaPlayer? = null
        ShadowMediaPlayer.setCreateListener { _, shadow -> player = shadow }

        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(launch.component!!.className) as Class<out Activity>
        val activity = Robolectric.buildActivity(type, launch).setup().get()
        val root = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
        val web = root.getChildAt(0) as WebView

        println("Launcher entry of ${app.packageName}: ${launch.component!!.className}")
        println("Activity up: ${activity.javaClass.name}, finishing: ${activity.isFinishing}")
        println("WebView loaded: ${shadowOf(web).lastLoadedUrl}")
        println("Opening sound: ${player?.state ?: "not played"}")
        println("Permission asked: ${shadowOf(activity).lastRequestedPermission?.requestedPermissions?.toList()}")
    }
}
