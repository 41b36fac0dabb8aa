/*
 * Keeps one process-wide MQTT client that subscribes to a fixed list of topics. It publishes the
 * connection state, and the latest payload for each topic, as state flows. connect starts one
 * background thread that retries every five seconds until a first connection succeeds. After that,
 * the client's automatic reconnect takes over. Each incoming message is merged into a new
 * immutable map, so collectors of data see each snapshot whole.
 */
package com.ralsaza.meteo

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended
import org.eclipse.paho.client.mqttv3.MqttClient
import org.eclipse.paho.client.mqttv3.MqttConnectOptions
import org.eclipse.paho.client.mqttv3.MqttMessage
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence

/**
 * Единый MQTT-клиент + хранилище последних значений топиков.
 * Любой экран берёт данные через MqttManager.data (StateFlow<Map<topic, payload>>).
 */
object MqttManager {
    // The system property meteo.broker points the app at another broker.
    private val BROKER = System.getProperty("meteo.broker", "tcp://mqtt.meteo-station.example:1883")
    private var client: MqttClient? = null
    /**
     * Volatile so every thread reads the latest value. It is never set back to false, so later
     * connect calls return without starting another thread.
     */
    @Volatile private var started = false

    /**
     * subscribeAll subscribes to every entry at QoS 1, and each payload lands in data keyed by the
     * exact topic string.
     */
    val topics = listOf(
        "/Meteo/dsw1",
        "/2001/t.out",
        "/2001/t.dom",
        "/2001/t.out2",
        "/station1/gora/davlenie",
        "/Meteo/light",
        "max_kand/temp",
        "/station1/t.min",
        "/station1/t.max",
        "/station1/voshod",
        "/station1/zahod",
        "/Meteo/bmpp",
        "/station1/davlnoch",
        "/station1/timedate",
        "/station1/uptimerepa",
        "/station1/dmr"
    )

    private val _state = MutableStateFlow(ConnState.CONNECTING)
    val state: StateFlow<ConnState> = _state

    private val _data = MutableStateFlow<Map<String, String>>(emptyMap())
    val data: StateFlow<Map<String, String>> = _data

    fun connect() {
        if (started) return
        started = true
        Thread {
            while (true) {
                try {
                    _state.value = ConnState.CONNECTING
                    // The millisecond timestamp gives each attempt a fresh client id.
                    val id = "meteo-android-" + System.currentTimeMillis()
                    val c = MqttClient(BROKER, id, MemoryPersistence())
                    c.setCallback(object : MqttCallbackExtended {
                        override fun connectComplete(reconnect: Boolean, serverURI: String?) {
                            // With a clean session the broker forgets subscriptions on every
                            // reconnect, so they are renewed here.
                            _state.value = ConnState.CONNECTED
                            subscribeAll(c)
                        }
                        override fun connectionLost(cause: Throwable?) {
                            _state.value = ConnState.DISCONNECTED
                        }
                        override fun messageArrived(topic: String?, message: MqttMessage?) {
                            if (topic == null) return
                            // A null message becomes an empty string, and Kotlin's
                            // String(ByteArray) decodes the bytes as UTF-8.
                            val text = String(message?.payload ?: ByteArray(0))
                            // This topic's new payload replaces any earlier one. A payload equal
                            // to the stored map's content causes no emission, because StateFlow
                            // compares values by equality.
                            _data.value = _data.value + (topic to text)
                        }
                        override fun deliveryComplete(token: IMqttDeliveryToken?) {}
                    })
                    // Timeout and keep-alive are in seconds. Automatic reconnect handles drops
                    // after the first success, while the outer loop only covers the initial
                    // connect.
                    val opts = MqttConnectOptions().apply {
                        isAutomaticReconnect = true
                        isCleanSession = true
                        connectionTimeout = 10
                        keepAliveInterval = 30
                    }
                    // A client whose connect failed is closed before the next attempt.
                    try { c.connect(opts) } catch (e: Exception) { c.close(); throw e }
                    client = c
                    _state.value = ConnState.CONNECTED
                    subscribeAll(c)
                    // Leaves the retry loop and ends the thread. Later connection changes reach
                    // the state flow only through the callback.
                    return@Thread
                } catch (e: Exception) {
                    _state.value = ConnState.DISCONNECTED
                    // Any failure, including a broker URI the client rejects, waits five seconds
                    // and then builds a fresh client.
                    Thread.sleep(5000)
                }
            }
        }.start()
    }

    private fun subscribeAll(c: MqttClient) {
        // Each topic gets its own QoS entry, all set to 1. A failed subscribe is ignored, and the
        // state is left as it was.
        try { c.subscribe(topics.toTypedArray(), IntArray(topics.size) { 1 }) } catch (e: Exception) {}
    }
}
