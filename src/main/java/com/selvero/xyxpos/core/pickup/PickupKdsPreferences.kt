/*
 * Holds KDS pickup choices, defaulting to manual off, ORDER_READY and no screens.
 */
package com.selvero.xyxpos.core.pickup

data class PickupKdsPreferences(
    val manualEnabled: Boolean = false,
    val lastAutoRule: String = "ORDER_READY",
    val screenSns: Set<String> = emptySet(),
)
