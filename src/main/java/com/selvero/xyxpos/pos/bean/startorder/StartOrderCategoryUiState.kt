/*
 * One selector row. By default it filters on just its own id and sits at the top level.
 */
package com.selvero.xyxpos.pos.bean.startorder

data class StartOrderCategoryUiState(
    val id: Long,
    val label: String,
    val selected: Boolean = false,
    val filterCategoryIds: Set<Long> = setOf(id),
    val parentId: Long? = null,
    val countText: String? = null,
    val labelResId: Int? = null,
    val labelArguments: List<String> = emptyList()
)
