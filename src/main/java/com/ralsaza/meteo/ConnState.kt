/*
 * Lists the three connection states that MqttManager publishes through its state flow.
 */
package com.ralsaza.meteo

enum class ConnState { CONNECTING, CONNECTED, DISCONNECTED }
