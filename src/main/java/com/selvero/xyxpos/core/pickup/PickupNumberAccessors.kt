package com.selvero.xyxpos.core.pickup

/**
 * Function forms of [callNumber] and [displayNumber] for the order and call, for callers that read
 * them as getters.
 */
fun PickupOrder.getCallNumber(): String = callNumber

fun PickupCall.getCallNumber(): String = callNumber

fun PickupOrder.getDisplayNumber(): String = displayNumber

fun PickupCall.getDisplayNumber(): String = displayNumber
