/*
 * Data-class record of one order's dish and package id–quantity pairs, so snapshots compare by
 * value.
 */
package com.selvero.xyxpos.pos.bean.order

import java.math.BigDecimal

data class SplitOrderAllocationSnapshot(
    val orderId: Long,
    val dishes: List<Pair<Long?, BigDecimal?>>,
    val packages: List<Pair<Long?, Int?>>,
)
