/*
 * Passes screen configurations to PickupSync as an already parsed "screens" request.
 */
package com.selvero.xyxpos.sync.pickup

import com.selvero.xyxpos.core.pickup.PickupScreenConfig

internal class PickupScreensHandler { suspend operator fun invoke(payload: List<PickupScreenConfig>) { PickupSync.request("screens", parsedScreens = payload) } }
