/*
 * Hosts the Compose weather screen. It keeps the display awake and starts the MQTT connection
 * before any content is set.
 */
package com.ralsaza.meteo

import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.ui.Modifier
import com.ralsaza.meteo.ui.theme.MeteoInformerTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // When a rotation recreates the activity, this call returns at once because connect checks
        // its started flag.
        MqttManager.connect()
        setContent {
            MeteoInformerTheme {
                // The inner padding is passed on so the screen stays clear of the system bars that
                // enableEdgeToEdge lets content draw under.
                Scaffold(modifier = Modifier.fillMaxSize()) { inner ->
                    WeatherScreen(Modifier.fillMaxSize().padding(inner))
                }
            }
        }
    }
}
