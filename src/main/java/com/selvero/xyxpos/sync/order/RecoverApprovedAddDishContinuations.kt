/*
 * Suspending entry point that hands add-dish continuation recovery entirely to OrderUtil.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.util.OrderUtil

suspend fun recoverApprovedAddDishContinuations() {
    OrderUtil.recoverApprovedAddDishContinuations()
}
