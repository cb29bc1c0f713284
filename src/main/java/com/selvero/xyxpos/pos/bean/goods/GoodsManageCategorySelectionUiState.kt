/*
 * Works out which primary and secondary category chips are selected from one flat chip list and a
 * requested pair of ids, falling back to the first chip at each level when a requested id is not
 * found. It returns copies of the chips with their selected flags set, plus the effective id and
 * filter set, taken from the secondary chip or else the primary.
 */
package com.selvero.xyxpos.pos.bean.goods

data class GoodsManageCategorySelectionUiState(
    val primaryCategories: List<GoodsManageFilterChipUiState>,
    val secondaryCategories: List<GoodsManageFilterChipUiState>,
    val selectedPrimaryCategoryId: Long,
    val selectedSecondaryCategoryId: Long?,
    val effectiveCategoryId: Long,
    val effectiveFilterCategoryIds: Set<Long>,
) {
    companion object {
        fun resolve(
            categories: List<GoodsManageFilterChipUiState>,
            selectedPrimaryCategoryId: Long,
            selectedSecondaryCategoryId: Long?,
        ): GoodsManageCategorySelectionUiState {
            val primaryCategories = categories.filter { it.parentId == null }
            val resolvedPrimary =
                primaryCategories.firstOrNull { it.id == selectedPrimaryCategoryId }
                    ?: primaryCategories.firstOrNull()
            // With no primary chips the id falls back to 0L, so the secondary candidates become
            // any chips whose parentId is 0.
            val resolvedPrimaryId = resolvedPrimary?.id ?: 0L
            val secondaryCandidates = categories.filter { it.parentId == resolvedPrimaryId }
            // A stale secondary id, such as 7 when the primary's children are 3 and 5, resolves to
            // 3.
            val resolvedSecondary =
                secondaryCandidates.firstOrNull { it.id == selectedSecondaryCategoryId }
                    ?: secondaryCandidates.firstOrNull()
            val normalizedPrimary = resolvedPrimary
            // The effective category is the secondary one when present, otherwise the primary one.
            val normalizedSecondary = resolvedSecondary ?: normalizedPrimary
            // The effective id becomes 0L with an empty filter set only when neither level
            // resolves.
            return GoodsManageCategorySelectionUiState(
                primaryCategories = primaryCategories.map { item ->
                    item.copy(selected = item.id == resolvedPrimaryId)
                },
                secondaryCategories = secondaryCandidates.map { item ->
                    item.copy(selected = item.id == resolvedSecondary?.id)
                },
                selectedPrimaryCategoryId = resolvedPrimaryId,
                selectedSecondaryCategoryId = resolvedSecondary?.id,
                effectiveCategoryId = normalizedSecondary?.id ?: 0L,
                effectiveFilterCategoryIds = normalizedSecondary?.filterCategoryIds.orEmpty(),
            )
        }
    }
}
