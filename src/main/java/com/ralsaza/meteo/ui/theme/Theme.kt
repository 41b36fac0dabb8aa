/*
 * Wraps any Compose content in Material 3 with its stock dark colour scheme, with no custom
 * colours, type or shapes.
 */
package com.ralsaza.meteo.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable

/** The app's Compose theme: Material 3 in dark colours, under the dark readings screen. */
@Composable
fun MeteoInformerTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = darkColorScheme(), content = content)
}
