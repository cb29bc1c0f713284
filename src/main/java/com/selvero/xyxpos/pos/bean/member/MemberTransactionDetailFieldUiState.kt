/*
 * Pairs a label and value text, each optionally backed by a string resource id.
 */
package com.selvero.xyxpos.pos.bean.member

import androidx.annotation.StringRes

data class MemberTransactionDetailFieldUiState(
    val label: String,
    val value: String,
    @StringRes val labelResId: Int? = null,
    @StringRes val valueResId: Int? = null
)
