/*
 * Returns the index of the first candidate, in list order, that may resume, has not been attempted
 * and overlaps no earlier candidate, or null when none qualifies.
 */
package com.selvero.xyxpos.core.data.order

fun selectConfirmedMutationRecoveryIndex(
    candidates: List<ConfirmedMutationRecoveryCandidate>,
    attemptedKeys: Set<String>
): Int? {
    candidates.indices.forEach { index ->
        val candidate = candidates[index]
        if (!candidate.canResume || candidate.storageKey in attemptedKeys) return@forEach
        // Earlier candidates block even when they cannot resume or were already attempted, so if
        // the second overlaps the first, index 1 is never chosen.
        val blockedByOrderedPredecessor = (0 until index).any { previous ->
            ConfirmedMutationConflictPolicy.overlaps(candidate.journal, candidates[previous].journal)
        }
        if (!blockedByOrderedPredecessor) return index
    }
    return null
}
