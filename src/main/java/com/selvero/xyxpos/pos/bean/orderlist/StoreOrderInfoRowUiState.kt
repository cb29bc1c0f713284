/*
 * Describes one store order info row as immutable data: literal label and value strings, optional
 * resource ids with arguments, an optional CoreText value, and nested detail rows.
 */
package com.selvero.xyxpos.pos.bean.orderlist

import com.selvero.xyxpos.core.ui.text.CoreText

/**
 * Every field except label and value has a default, so a plain row needs only those two strings.
 */
data class StoreOrderInfoRowUiState(
    val label: String,
    val value: String,
    val accent: Boolean = false,
    val expandable: Boolean = false,
    val detailRows: List<StoreOrderInfoDetailRowUiState> = emptyList(),
    val labelResId: Int? = null,
    val labelArguments: List<String> = emptyList(),
    val labelArgumentResIds: List<Int?> = emptyList(),
    val valueResId: Int? = null,
    val valueArguments: List<String> = emptyList(),
    val itemKey: String = "",
    val valueText: CoreText? = null
)
