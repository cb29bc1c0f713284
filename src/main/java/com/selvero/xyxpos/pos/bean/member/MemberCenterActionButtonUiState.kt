/*
 * A member center button's label and action type; by default it is enabled, non-primary and
 * DEFAULT, with no string resource.
 */
package com.selvero.xyxpos.pos.bean.member

import androidx.annotation.StringRes

data class MemberCenterActionButtonUiState(
    val text: String,
    @StringRes val textResId: Int? = null,
    val primary: Boolean = false,
    val actionType: MemberCenterActionType = MemberCenterActionType.DEFAULT,
    val enabled: Boolean = true
)
