/*
 * Keeps the quick filter consistent with the stage tab. Completed-* filters are valid only on the
 * completed stage. Elsewhere they fall back to ALL. On the completed stage, any other request
 * becomes a completed filter, preferring the first one with a positive count.
 */
package com.selvero.xyxpos.kds

import com.selvero.xyxpos.core.kds.KdsWorkResponsibility
import com.selvero.xyxpos.kds.bean.KdsQuickFilterType
import com.selvero.xyxpos.kds.bean.KdsStageTabType

object KdsQuickFilterSelectionPolicy {
    val completedFilters: List<KdsQuickFilterType> = listOf(
        KdsQuickFilterType.COMPLETED_GARNISH,
        KdsQuickFilterType.COMPLETED_COOKING,
        KdsQuickFilterType.COMPLETED_PASS
    )

    /**
     * Keeps the fixed garnish, cooking, pass order and drops filters whose responsibility is
     * absent, so an empty set gives an empty list.
     */
    fun completedFiltersFor(
        responsibilities: Set<KdsWorkResponsibility>
    ): List<KdsQuickFilterType> = listOfNotNull(
        KdsQuickFilterType.COMPLETED_GARNISH.takeIf {
            KdsWorkResponsibility.GARNISH in responsibilities
        },
        KdsQuickFilterType.COMPLETED_COOKING.takeIf {
            KdsWorkResponsibility.COOKING in responsibilities
        },
        KdsQuickFilterType.COMPLETED_PASS.takeIf {
            KdsWorkResponsibility.PASS in responsibilities
        }
    )

    fun onStageChanged(
        targetStage: KdsStageTabType,
        currentFilter: KdsQuickFilterType
    ): KdsQuickFilterType = when {
        // Entering the completed stage resets to ALL, which resolve then maps to a completed
        // filter.
        targetStage == KdsStageTabType.COMPLETED -> KdsQuickFilterType.ALL
        currentFilter in completedFilters -> KdsQuickFilterType.ALL
        else -> currentFilter
    }

    fun resolve(
        selectedStage: KdsStageTabType,
        requestedFilter: KdsQuickFilterType,
        filterCounts: Map<KdsQuickFilterType, Int>,
        availableCompletedFilters: List<KdsQuickFilterType> = completedFilters
    ): KdsQuickFilterType {
        if (selectedStage != KdsStageTabType.COMPLETED) {
            return requestedFilter.takeIf { it !in completedFilters } ?: KdsQuickFilterType.ALL
        }

        // An empty list falls back to all three. With a request of ALL and counts
        // COMPLETED_GARNISH 0 and COMPLETED_COOKING 2, resolve picks COMPLETED_COOKING; if every
        // count is zero, it picks the first.
        val completed = availableCompletedFilters.ifEmpty { completedFilters }
        return when {
            requestedFilter in completed -> requestedFilter
            else -> completed.firstOrNull { (filterCounts[it] ?: 0) > 0 } ?: completed.first()
        }
    }
}
