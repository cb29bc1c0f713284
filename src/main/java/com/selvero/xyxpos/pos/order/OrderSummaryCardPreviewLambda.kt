/*
 * Suspending predicate over `Long`-to-`BigDecimal` maps that always returns true.
 */
package com.selvero.xyxpos.pos.order

import java.math.BigDecimal

private class OrderSummaryCardPreviewLambda : suspend (Map<Long, BigDecimal>) -> Boolean {
    override suspend fun invoke(map: Map<Long, BigDecimal>): Boolean = true
}
