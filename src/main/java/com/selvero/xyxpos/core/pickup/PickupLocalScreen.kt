/*
 * Pairs a shop and screen serial with that screen's parsed config.
 */
package com.selvero.xyxpos.core.pickup

data class PickupLocalScreen(
    val shopId: Long = 0L,
    val sn: String = "",
    val config: PickupScreenConfig = PickupScreenConfig(),
)
