/*
 * Describes a dialog for binding an email to a member: the member's id and name, a starting email
 * that defaults to empty, and string resource ids for its title and buttons.
 */
package com.selvero.xyxpos.pos.bean.member

import androidx.annotation.StringRes
import com.selvero.xyxpos.core.R as CoreR
import com.selvero.xyxpos.pos.R

/**
 * Title and confirm button both default to the pos_bind_email string, while the cancel text comes
 * from the core module's resources.
 */
data class MemberEmailBindDialogUiState(
    val memberId: Long,
    val memberName: String,
    val initialEmail: String = "",
    @param:StringRes val titleResId: Int = R.string.pos_bind_email,
    @param:StringRes val cancelButtonTextResId: Int = CoreR.string.core_common_cancel,
    @param:StringRes val requestCodeButtonTextResId: Int = R.string.pos_send_code,
    @param:StringRes val confirmButtonTextResId: Int = R.string.pos_bind_email,
)
