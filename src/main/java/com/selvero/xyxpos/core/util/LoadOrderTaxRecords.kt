/*
 * Wraps the repository's tax record lookup for a single order id as a callable.
 */
package com.selvero.xyxpos.core.util

import com.selvero.xyxpos.core.data.order.OrderTaxRecordEntity

internal class LoadOrderTaxRecords(
    private val orderId: Long
) {
    suspend operator fun invoke(): List<OrderTaxRecordEntity> = OrderUtil.repository.loadOrderTaxRecords(orderId)
}
