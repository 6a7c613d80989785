/*
 * Checks app start-up. The Application is App, and its regular font, loaded from bj_std.ttf, is
 * the same object as Typeface.MONOSPACE. The launcher activity shows the version and then hands
 * over to MainActivity after a delay.
 */
package com.dradavex.app

import android.app.Activity
import android.graphics.Typeface
import android.os.Looper
import android.widget.TextView
import com.dradavex.app.view.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLegacyTypeface
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    @Test
    fun launcherShowsVersionThenOpensMainActivity() {
        val app = RuntimeEnvironment.getApplication()
        assertTrue(app is App)
        val fontShadow = shadowOf(Typeface.MONOSPACE) as ShadowLegacyTypeface
        assertEquals("bj_std.ttf", fontShadow.fontDescription.familyName)
        assertSame(App.typeFaceRegular, Typeface.MONOSPACE)

        // The launcher is found through the manifest's launch intent, not by class name.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val splash = Robolectric.buildActivity(
            Class.forName(launch.component!!.className).asSubclass(Activity::class.java), launch
        ).setup().get()
        assertEquals(" Version: 1.2.1", splash.findViewById<TextView>(R.id.appVersion).text.toString())

        // At 2500 ms the splash is still showing. By 3000 ms it has started MainActivity and
        // finished, so the delay is longer than 2500 ms and at most 3000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500))
        assertFalse(splash.isFinishing)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        assertEquals(MainActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
        assertTrue(splash.isFinishing)
    }
}
