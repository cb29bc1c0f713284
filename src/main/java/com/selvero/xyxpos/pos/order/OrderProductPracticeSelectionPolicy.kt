/*
 * Decides whether a product's required practice choice is met, and whether that requirement can be
 * met at all.
 */
package com.selvero.xyxpos.pos.order

import com.selvero.xyxpos.pos.bean.startorder.StartOrderPracticeOptionUiState

internal object OrderProductPracticeSelectionPolicy {
    fun isRequiredSelectionSatisfied(
        requiredPractice: Boolean,
        practices: List<StartOrderPracticeOptionUiState>,
        selectedPracticeIds: Set<Long>
    ): Boolean {
        if (!requiredPractice) return true
        // Selected ids of disabled practices don't count, and an empty list fails.
        return practices.any { it.enabled && selectedPracticeIds.contains(it.id) }
    }

    fun hasUnavailableRequiredGroup(
        requiredPractice: Boolean,
        practices: List<StartOrderPracticeOptionUiState>
    ): Boolean {
        return requiredPractice && practices.none { it.enabled }
    }
}
