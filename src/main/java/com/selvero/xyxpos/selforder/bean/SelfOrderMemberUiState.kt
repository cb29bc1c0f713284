/*
 * Member details for display; avatar may be null, email defaults empty.
 */
package com.selvero.xyxpos.selforder.bean

data class SelfOrderMemberUiState(
    val memberId: Long,
    val displayName: String,
    val avatarUrl: String? = null,
    val email: String = "",
)
