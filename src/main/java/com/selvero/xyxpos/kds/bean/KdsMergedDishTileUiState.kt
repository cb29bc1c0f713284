/*
 * Holds the display values for one merged dish tile, where groupKey defaults to empty and every
 * flag defaults to false.
 */
package com.selvero.xyxpos.kds.bean

import com.selvero.xyxpos.core.ui.text.CoreText

data class KdsMergedDishTileUiState(
    val dishName: CoreText,
    val countText: String,
    val priorityLevel: KdsPriorityLevel,
    val selected: Boolean = false,
    val urged: Boolean = false,
    val completed: Boolean = false,
    val groupKey: String = ""
)
