/*
 * Aggregates the outcome of a goods status change; requireComplete returns the submitted ids when
 * nothing failed, and otherwise throws, choosing the error by whether any ids were submitted.
 */
package com.selvero.xyxpos.core.data.goods

import com.selvero.xyxpos.core.network.CoreOperationException
import com.selvero.xyxpos.core.ui.text.CoreText
import com.selvero.xyxpos.corebase.R

/**
 * 商品状态变更的聚合结果。
 */
data class GoodsStatusChangeResult(
    val submittedIds: Set<Long>,
    val failures: List<Throwable>,
    val localRefreshFailed: Boolean = false,
) {
    fun requireComplete(): Set<Long> {
        if (failures.isEmpty() && !localRefreshFailed) {
            return submittedIds
        }
        val firstFailure = failures.firstOrNull()
        // When no ids were submitted, the first failure is rethrown as it is rather than wrapped.
        if (submittedIds.isEmpty() && firstFailure != null) {
            throw firstFailure
        }
        val message = if (failures.isNotEmpty()) {
            CoreText.resource(R.string.core_action_status_partial)
        } else {
            CoreText.resource(R.string.core_action_status_local_failed)
        }
        // Only the first failure becomes the cause; every later one is attached as suppressed.
        return CoreOperationException(message, firstFailure).also { exception ->
            failures.drop(1).forEach(exception::addSuppressed)
        }.let { throw it }
    }
}
