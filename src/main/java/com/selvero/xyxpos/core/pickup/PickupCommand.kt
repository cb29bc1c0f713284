/*
 * An operator's request to apply a pickup action to an order.
 */
package com.selvero.xyxpos.core.pickup

data class PickupCommand(
    val id: String = "",
    val orderId: Long = 0L,
    val action: PickupAction = PickupAction.CALL,
    val operatorId: String = "",
    val operatorName: String = "",
    val operatorSn: String = ""
)
