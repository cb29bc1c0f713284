/*
 * Immutable UI state for one member entry in the open-desk panel: display strings with optional
 * resource ids, level and status colors, enabled and selected flags, an optional id and balance,
 * and profile details.
 */
package com.selvero.xyxpos.pos.bean.opendesk

import androidx.compose.ui.graphics.Color
import java.math.BigDecimal

/**
 * Only the display strings and the two colors lack defaults, so callers can build an entry from
 * text alone.
 */
data class OpenDeskMemberUiState(
    val name: String,
    val level: String,
    val levelColor: Color,
    val statusText: String,
    val statusTextResId: Int? = null,
    val statusColor: Color,
    val codeLabel: String,
    val codeLabelResId: Int? = null,
    val codeValue: String,
    val phoneLabel: String,
    val phoneLabelResId: Int? = null,
    val phoneValue: String,
    val enabled: Boolean = true,
    val selected: Boolean = false,
    val id: Long? = null,
    val nameResId: Int? = null,
    val levelResId: Int? = null,
    val balanceAmount: BigDecimal? = null,
    val genderValue: String = "",
    val birthday: String = "",
    val email: String = "",
    val address: String = ""
)
