/*
 * Invoking it issues a payload-free "read" request through PickupSync.
 */
package com.selvero.xyxpos.sync.pickup

internal class PickupReadLoader { suspend operator fun invoke() { PickupSync.request("read") } }
