/*
 * Invoking it issues a payload-free "rules" request through PickupSync.
 */
package com.selvero.xyxpos.sync.pickup

internal class PickupRulesLoader { suspend operator fun invoke() { PickupSync.request("rules") } }
