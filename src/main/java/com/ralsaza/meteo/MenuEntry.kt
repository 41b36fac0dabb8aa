/*
 * Holds one menu item: an icon string, a label and its click action.
 */
package com.ralsaza.meteo

internal data class MenuEntry(val icon: String, val label: String, val onClick: () -> Unit)
