/*
 * Reports whether a binding clear was committed, with its generation.
 */
package com.selvero.xyxpos.ordersystem.device

data class DeviceBindingClearResult(
    val committed: Boolean,
    val generation: Long,
)
