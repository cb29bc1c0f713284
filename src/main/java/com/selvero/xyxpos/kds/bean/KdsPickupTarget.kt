/*
 * Identifies an order for pickup by id and display number.
 */
package com.selvero.xyxpos.kds.bean

data class KdsPickupTarget(
    val orderId: Long,
    val displayNumber: String,
    val orderIdentity: String = orderId.toString()
)
