/*
 * Bundles a pickup screen config with board groups, called parties and an optional current call.
 */
package com.selvero.xyxpos.core.diningqueue

import com.selvero.xyxpos.core.pickup.PickupScreenConfig

data class DiningQueueBoardView(
    val config: PickupScreenConfig,
    val groups: List<DiningQueueBoardGroup>,
    val called: List<DiningQueueBoardParty>,
    val call: DiningQueueBoardCall?,
)
