/*
 * Robolectric checks on MainActivity's window flag and its overflow menu. The broker is started
 * first because launching the activity connects to it. Menu items are found by their visible text.
 * The tests then check that the About dialog opens and closes, and that a tap elsewhere dismisses
 * the menu.
 */
package com.ralsaza.meteo

import android.view.WindowManager
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.click
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric

@RunWith(AndroidJUnit4::class)
class MenuTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    /**
     * Kept so the test can read the activity's window flags directly, which the compose rule
     * cannot see.
     */
    private lateinit var activity: MainActivity

    @Before
    fun launch() {
        TestBroker.start()
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    @Test
    fun aboutShowsVersionAndCloses() {
        // The screen must stay on while readings are shown, so FLAG_KEEP_SCREEN_ON has to be set
        // on the window.
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        // The vertical ellipsis is the menu button; clicking it opens the menu that holds the
        // About item.
        compose.onNodeWithText("⋮").performClick()
        compose.onNodeWithText("О программе").performClick()
        compose.onNodeWithText("Версия: 1.0").assertIsDisplayed()
        compose.onNodeWithText("Закрыть").performClick()
        // After Close, the version line must be gone from the tree, not just hidden.
        compose.onNodeWithText("Версия: 1.0").assertDoesNotExist()
    }

    @Test
    fun tapOutsideClosesMenu() {
        compose.onNodeWithText("⋮").performClick()
        compose.onNodeWithText("О программе").assertIsDisplayed()
        // The tap lands 10 px above the bottom edge, at the horizontal centre, which is assumed to
        // be clear of the menu.
        compose.onRoot().performTouchInput { click(Offset(width / 2f, height - 10f)) }
        compose.onNodeWithText("О программе").assertDoesNotExist()
    }
}
