/*
 * Forwards a pickup command payload to PickupSync as a "command" request.
 */
package com.selvero.xyxpos.sync.pickup

import com.selvero.xyxpos.core.pickup.PickupCommand

internal class PickupCommandHandler { suspend operator fun invoke(payload: PickupCommand) { PickupSync.request("command", payload) } }
