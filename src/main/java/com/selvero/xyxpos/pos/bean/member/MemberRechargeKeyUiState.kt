/*
 * Describes one recharge keypad key: its text, and whether it deletes or clears.
 */
package com.selvero.xyxpos.pos.bean.member

data class MemberRechargeKeyUiState(
    val displayText: String,
    val isDelete: Boolean = false,
    val isClear: Boolean = false,
)
