/*
 * Turns a two-level category choice into the rows to show and the leaf category that is in effect.
 * Rows with no parentId are primaries. Secondaries are the rows whose parentId is the chosen
 * primary's id. A selection that is missing or unknown falls back to the first row of its level.
 */
package com.selvero.xyxpos.pos.bean.startorder

data class StartOrderCategorySelectionUiState(
    val primaryCategories: List<StartOrderCategoryUiState>,
    val secondaryCategories: List<StartOrderCategoryUiState>,
    val selectedPrimaryCategoryId: Long,
    val selectedSecondaryCategoryId: Long?,
    val effectiveCategoryId: Long,
    val effectiveFilterCategoryIds: Set<Long>
) {
    companion object {
        fun resolve(
            categories: List<StartOrderCategoryUiState>,
            selectedPrimaryCategoryId: Long,
            selectedSecondaryCategoryId: Long?
        ): StartOrderCategorySelectionUiState {
            // A missing selection falls back to the first row of its level.
            val primaryRows = categories.filter { it.parentId == null }
            val effectivePrimary = primaryRows.firstOrNull { it.id == selectedPrimaryCategoryId }
                ?: primaryRows.firstOrNull()
            // With no primary rows the id becomes 0, so secondary rows are those whose parentId is
            // 0.
            val effectivePrimaryId = effectivePrimary?.id ?: 0L
            val secondaryRows = categories.filter { it.parentId == effectivePrimaryId }
            // A null or stale secondary id matches nothing, so the first child is used. A primary
            // with no children leaves this null.
            val effectiveSecondary = secondaryRows.firstOrNull { it.id == selectedSecondaryCategoryId }
                ?: secondaryRows.firstOrNull()
            // Example: primary 5 with no children gives effectiveCategoryId 5 and primary 5's
            // filter ids.
            val activeLeaf = effectiveSecondary ?: effectivePrimary
            return StartOrderCategorySelectionUiState(
                primaryCategories = primaryRows.map {
                    it.copy(selected = it.id == effectivePrimaryId)
                },
                secondaryCategories = secondaryRows.map {
                    it.copy(selected = effectiveSecondary != null && it.id == effectiveSecondary.id)
                },
                selectedPrimaryCategoryId = effectivePrimaryId,
                selectedSecondaryCategoryId = effectiveSecondary?.id,
                effectiveCategoryId = activeLeaf?.id ?: 0L,
                effectiveFilterCategoryIds = activeLeaf?.filterCategoryIds ?: emptySet()
            )
        }
    }
}
