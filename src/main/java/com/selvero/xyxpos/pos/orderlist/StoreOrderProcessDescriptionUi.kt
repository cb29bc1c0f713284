/*
 * Holds a process description as literal text, plus an optional string resource and its format
 * arguments.
 */
package com.selvero.xyxpos.pos.orderlist

import androidx.annotation.StringRes
import androidx.compose.runtime.Immutable

@Immutable
internal data class StoreOrderProcessDescriptionUi(
    val text: String,
    @param:StringRes val resId: Int? = null,
    val arguments: List<String> = emptyList(),
)
