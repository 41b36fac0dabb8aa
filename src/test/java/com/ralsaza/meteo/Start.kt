/*
 * A manual harness, not an assertion test, that runs the real launch path in Robolectric and dumps
 * visible text. The splash's own Handler timing is followed by idling the looper until it starts
 * an activity. That intent is then replayed into a built MainActivity. The screen is sampled every
 * 200 ms and printed whenever its text changes.
 */
package com.ralsaza.meteo

import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.time.Duration
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * Starts the app in Robolectric as a phone would: the splash, then the screen it starts, kept
 * running for -Dseconds (30 by default), printing the screen's texts each time they change.
 * Not part of the default test run: mvn -B test -Dtest=Start -Dseconds=60
 */
@RunWith(AndroidJUnit4::class)
class Start {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun run() {
        val looper = shadowOf(Looper.getMainLooper())
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // Peeking leaves the intent queued, so the next line can still take it; each loop step
        // advances virtual time by 100 ms.
        while (shadowOf(splash).peekNextStartedActivity() == null) looper.idleFor(Duration.ofMillis(100))
        // Built from the splash's own intent, so MainActivity gets exactly the extras the splash
        // sent.
        Robolectric.buildActivity(MainActivity::class.java, shadowOf(splash).nextStartedActivity).setup()
        // The run length uses wall-clock time, for example -Dseconds=60 gives an end 60000 ms from
        // now.
        val end = System.currentTimeMillis() + 1000 * System.getProperty("seconds", "30").toLong()
        var shown = ""
        while (System.currentTimeMillis() < end) {
            // The real sleep gives MQTT network threads time to deliver, and the next line then
            // runs what they posted to the main looper.
            Thread.sleep(200)
            looper.idleFor(Duration.ofMillis(200))
            // Collects every node's Text list in tree order, flattened and joined one entry per
            // line.
            val texts = compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text))
                .fetchSemanticsNodes().flatMap { it.config[SemanticsProperties.Text] }.joinToString("\n")
            // Assigns inside also so printing and remembering the snapshot happen together;
            // unchanged screens print nothing.
            if (texts != shown) println("\n$texts".also { shown = texts })
        }
    }
}
