/*
 * Pairs a code and authorization context with an optional approving staff account.
 */
package com.selvero.xyxpos.core.ui.authorization

import com.selvero.xyxpos.core.data.staff.PosStaffAccount

data class CoreActionGrant(
    val code: String,
    val context: CoreAuthorizationContext,
    val approver: PosStaffAccount?,
)
