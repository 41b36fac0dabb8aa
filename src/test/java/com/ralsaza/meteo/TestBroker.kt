/*
 * An embedded Moquette broker that the app and the tests share inside the test JVM. Its port is
 * picked once, when the object first loads, and every later start reuses the same props and URL.
 * start() and stop() can therefore bounce the broker while the app's connection target stays
 * fixed. publish() opens a short-lived Paho client for each message.
 */
package com.ralsaza.meteo

import io.moquette.broker.Server
import java.net.ServerSocket
import java.util.Properties
import org.eclipse.paho.client.mqttv3.MqttClient
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence

/**
 * The tests' MQTT broker, in this JVM on a free localhost port. MqttManager connects once per
 * sandbox, so every class that launches MainActivity calls start() first.
 */
object TestBroker {
    private val props = Properties().apply {
        setProperty("host", "127.0.0.1")
        // Binding port 0 makes the OS choose a free port; the socket then closes, and the broker
        // binds that number later.
        setProperty("port", ServerSocket(0).use { it.localPort }.toString())
        setProperty("allow_anonymous", "true")
        setProperty("persistence_enabled", "false")
    }
    private val url = "tcp://127.0.0.1:" + props.getProperty("port")
    private var server: Server? = null

    fun start() {
        // Calling start() twice keeps the running server, so every test class can call it in
        // @Before without harm.
        if (server == null) server = Server().apply { startServer(props) }
        // The app finds the broker through this system property, so it must be set before
        // MainActivity is built.
        System.setProperty("meteo.broker", url)
    }

    fun stop() {
        server?.stopServer()
        server = null
    }

    /** Retained, so a reading sent just before the app subscribes still reaches it. */
    fun publish(topic: String, payload: String) {
        MqttClient(url, "test-publisher", MemoryPersistence()).run {
            connect()
            // QoS 1 with the retained flag set, so the broker stores the payload as the topic's
            // latest value for later subscribers.
            publish(topic, payload.toByteArray(), 1, true)
            disconnect()
            close()
        }
    }
}
