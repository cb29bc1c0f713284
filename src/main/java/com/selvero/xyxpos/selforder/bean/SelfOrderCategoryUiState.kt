package com.selvero.xyxpos.selforder.bean

import com.selvero.xyxpos.core.ui.text.CoreText

/**
 * copy(id = ...) keeps the old filterCategoryIds, because the setOf(id) default applies only at
 * construction.
 */
data class SelfOrderCategoryUiState(
    val id: Long,
    val label: CoreText,
    val count: Int,
    val selected: Boolean = false,
    val parentId: Long? = null,
    /** Category ids used for filtering; defaults to this category's own id. */
    val filterCategoryIds: Set<Long> = setOf(id),
)
