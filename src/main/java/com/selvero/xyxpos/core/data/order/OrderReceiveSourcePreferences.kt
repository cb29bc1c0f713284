/*
 * Holds one shop's chosen receive sources; the default ALL lets every order through.
 */
package com.selvero.xyxpos.core.data.order

data class OrderReceiveSourcePreferences(
    val sources: Set<OrderReceiveSource> = setOf(OrderReceiveSource.ALL),
)
