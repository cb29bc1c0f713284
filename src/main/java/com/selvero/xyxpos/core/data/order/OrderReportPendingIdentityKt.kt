/*
 * Checks whether a pending report task is still the current one before acting on it.
 */
@file:JvmName("OrderReportPendingIdentityKt")

package com.selvero.xyxpos.core.data.order

/**
 * True only when indexed is true and both version and taskId match, because data-class equality
 * compares every field.
 */
internal fun isCurrentOrderReportTask(
    indexed: Boolean,
    current: OrderReportPendingIdentity,
    expected: OrderReportPendingIdentity,
): Boolean = indexed && current == expected
