/*
 * Holds the per-target outcome of dispatching one message.
 */
package com.selvero.xyxpos.core.data.order

data class CoreBusinessMessageDispatchResult(
    val messageId: String,
    val targetSns: List<String>,
    val successSns: List<String>,
    val failedSns: List<String>
) {
    val isAllSuccess: Boolean
        get() = targetSns.isNotEmpty() && failedSns.isEmpty() && successSns.toSet().containsAll(targetSns)
}
