/*
 * Kinds of operation that a pickup command can request on an order.
 */
package com.selvero.xyxpos.core.pickup

enum class PickupAction { CALL, COLLECT, UNDO_COLLECT, READY }
