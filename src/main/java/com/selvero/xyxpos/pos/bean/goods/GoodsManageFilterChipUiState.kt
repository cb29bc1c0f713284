/*
 * Holds one filter chip; filterCategoryIds defaults to just the chip's own id, and a null parentId
 * makes it a primary category.
 */
package com.selvero.xyxpos.pos.bean.goods

data class GoodsManageFilterChipUiState(
    val id: Long,
    val label: String,
    val selected: Boolean,
    val parentId: Long? = null,
    val filterCategoryIds: Set<Long> = setOf(id),
    val labelResId: Int? = null,
    val labelArguments: List<String> = emptyList(),
    val countText: String? = null,
)
