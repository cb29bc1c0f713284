/*
 * Runs the supplied clear-all action and returns its Boolean result unchanged.
 */
package com.selvero.xyxpos.pos.dialog

internal suspend fun clearHoldOrders(onClearAll: suspend () -> Boolean): Boolean = onClearAll()
