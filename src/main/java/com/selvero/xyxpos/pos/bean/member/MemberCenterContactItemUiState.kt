/*
 * Pairs a contact type with its value text and an optional value string resource.
 */
package com.selvero.xyxpos.pos.bean.member

import androidx.annotation.StringRes

data class MemberCenterContactItemUiState(
    val type: MemberCenterContactType,
    val value: String,
    @StringRes val valueResId: Int? = null
)
