/*
 * Holds an optional active order card key and selected item ids.
 */
package com.selvero.xyxpos.kds.bean

data class KdsOrderSelectionUiState(
    val activeCardKey: KdsOrderCardKey? = null,
    val selectedItemIds: Set<Long> = emptySet()
)
