/*
 * Asks the order repository whether the given order may be split.
 */
package com.selvero.xyxpos.core.util

suspend fun checkCanSplitOrder(orderId: Long): Boolean =
    OrderUtil.repository.canSplitOrder(orderId)
