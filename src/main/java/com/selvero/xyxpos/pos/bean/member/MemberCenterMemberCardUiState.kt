/*
 * Holds the display data for one member card; the sex text and name resource id are optional and
 * default to null.
 */
package com.selvero.xyxpos.pos.bean.member

data class MemberCenterMemberCardUiState(
    val id: Long,
    val name: String,
    val memberCode: String,
    val phone: String,
    val sexText: String? = null,
    val nameResId: Int? = null
)
