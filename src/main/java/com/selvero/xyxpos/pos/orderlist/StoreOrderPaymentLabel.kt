/*
 * Display text for a payment, with an optional string resource and argument lists for localized
 * rendering.
 */
package com.selvero.xyxpos.pos.orderlist

import androidx.annotation.StringRes

internal data class StoreOrderPaymentLabel(
    val text: String,
    @StringRes val resId: Int? = null,
    val arguments: List<String> = emptyList(),
    val argumentResIds: List<Int?> = emptyList()
)
