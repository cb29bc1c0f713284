package com.selvero.xyxpos.pos.bean.member

/**
 * With defaults this is a non-edit state whose memberId is 0L.
 */
data class MemberCreateDialogUiState(
    val isEditMode: Boolean = false,
    val memberId: Long = 0L
)
