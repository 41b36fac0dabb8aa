/*
 * Robolectric UI tests for the live readings screen, driving it through the in-JVM MQTT broker.
 * Each test starts the broker, launches MainActivity and waits for the connected status before
 * publishing anything. Topics are then published one at a time, and the test waits for the
 * matching labelled text to appear. Because publishes are retained, ordering against the app's
 * subscription does not matter.
 */
package com.ralsaza.meteo

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric

@RunWith(AndroidJUnit4::class)
class LiveReadingsTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Before
    fun launch() {
        // Must come before the activity is built, since start() is what sets the broker URL system
        // property.
        TestBroker.start()
        Robolectric.buildActivity(MainActivity::class.java).setup()
        // Waiting here lets every test begin with a live connection, so publishes are not raced
        // against connecting.
        shows("Подключено к серверу")
    }

    /**
     * Polls the semantics tree for up to 20 s, because MQTT delivery runs on other threads and
     * lands asynchronously.
     */
    private fun shows(text: String) =
        compose.waitUntil(20_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun readingsAppearWithTheirLabelsAndUnits() {
        TestBroker.publish("/Meteo/dsw1", "5.2")
        TestBroker.publish("max_kand/temp", "-3")
        TestBroker.publish("/station1/dmr", "DMR 145.500")
        // The second station has no reading yet, so its value stays as dashes beside the unit.
        shows("П-Зори: 5.2C  //  Зашеек: --C")
        shows("Кандалакша: -3C")
        shows("DMR 145.500")
        // A new value on the same topic must replace the old text in place rather than add a line.
        TestBroker.publish("/Meteo/dsw1", "6.1")
        shows("П-Зори: 6.1C  //  Зашеек: --C")
    }

    @Test
    fun blankReadingShowsDashes() {
        TestBroker.publish("/station1/t.min", "-7")
        shows("Темп. Мин.: -7")
        // A whitespace-only payload counts as blank, so dashes replace the earlier -7 rather than
        // showing an empty value.
        TestBroker.publish("/station1/t.min", " ")
        shows("Темп. Мин.: --")
    }

    @Test
    fun reconnectsAndSubscribesAgainAfterTheBrokerRestarts() {
        // Stopping nulls the server, so the later start() builds a fresh broker on the same port,
        // which the app must reconnect to and subscribe on again.
        TestBroker.stop()
        shows("Нет соединения с сервером")
        TestBroker.start()
        shows("Подключено к серверу")
        TestBroker.publish("/Meteo/light", "120")
        shows("Свет: 120Lx")
    }
}
