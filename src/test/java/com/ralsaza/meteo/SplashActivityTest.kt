/*
 * Timing checks for SplashActivity, run on Robolectric's paused main looper. Activities are only
 * created, and the looper clock is advanced by hand. The first test pins the handoff to exactly
 * 2600 ms and checks the window flags. The second shows that a rotated splash still hands off to
 * MainActivity, while one already finished starts nothing.
 */
package com.ralsaza.meteo

import android.os.Looper
import android.view.WindowManager
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class SplashActivityTest {
    /**
     * Runs main-looper tasks due within the next ms of virtual time; no real time passes.
     */
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Test
    fun startsMainActivityAfter2600msAndFinishes() {
        // Only created: once shown, SplashView's animation moves the looper's clock on.
        val splash = Robolectric.buildActivity(SplashActivity::class.java).create().get()
        // Both flags are masked from the window's flags, so the comparison ignores any other flags
        // the window has.
        val flags = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON or WindowManager.LayoutParams.FLAG_FULLSCREEN
        assertEquals(flags, splash.window.attributes.flags and flags)
        // Stepping 2599 then 1 ms proves the start happens at 2600 exactly, neither earlier nor
        // later.
        idle(2599)
        assertNull(shadowOf(splash).nextStartedActivity)
        idle(1)
        assertEquals(MainActivity::class.java.name, shadowOf(splash).nextStartedActivity.component?.className)
        assertTrue(splash.isFinishing)
    }

    @Test
    fun recreatedSplashStillSwitchesButAClosedOneStartsNothing() {
        // recreate() is a rotation: the old instance is destroyed, the new one gets saved state.
        val rotated = Robolectric.buildActivity(SplashActivity::class.java).create().recreate().get()
        val closed = Robolectric.buildActivity(SplashActivity::class.java).create().get()
        closed.finish()
        // A single idle covers both instances, because they share one main looper.
        idle(2600)
        assertEquals(MainActivity::class.java.name, shadowOf(rotated).nextStartedActivity?.component?.className)
        assertTrue(rotated.isFinishing)
        // The finished instance must have dropped its pending start, or it would open MainActivity
        // after being closed.
        assertNull(shadowOf(closed).nextStartedActivity)
    }
}
