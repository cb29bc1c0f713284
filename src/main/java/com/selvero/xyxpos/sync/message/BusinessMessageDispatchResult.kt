/*
 * Holds the per-target delivery outcome; full success needs targets, no failures, and every target
 * among the successes.
 */
package com.selvero.xyxpos.sync.message

data class BusinessMessageDispatchResult(
    val messageId: String,
    val targetSns: List<String>,
    val successSns: List<String>,
    val failedSns: List<String>
) {
    fun isAllSuccess(): Boolean = targetSns.isNotEmpty() && failedSns.isEmpty() && successSns.toSet().containsAll(targetSns)
}
