/*
 * Decides whether an item at a given KDS process stage is in a device's scope. Each waiting stage
 * needs its matching responsibility, and completed or null stages are always excluded.
 */
package com.selvero.xyxpos.core.kds

import com.selvero.xyxpos.core.data.order.OrderGoodsKdsProcess

object KdsWorkScopePolicy {
    fun includes(process: OrderGoodsKdsProcess?, responsibilities: Set<KdsWorkResponsibility>): Boolean = when (process) {
        OrderGoodsKdsProcess.WAIT_GARNISH -> KdsWorkResponsibility.GARNISH in responsibilities
        OrderGoodsKdsProcess.WAIT_COOKING -> KdsWorkResponsibility.COOKING in responsibilities
        OrderGoodsKdsProcess.WAIT_PASS -> KdsWorkResponsibility.PASS in responsibilities
        OrderGoodsKdsProcess.COMPLETED -> false
        null -> false
    }
}
