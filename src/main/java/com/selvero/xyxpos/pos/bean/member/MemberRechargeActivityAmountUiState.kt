/*
 * Describes one amount option of a recharge activity for display: an id, a target id, a type
 * string, two BigDecimal amounts, and title and supporting texts given as string resources with
 * format arguments.
 */
package com.selvero.xyxpos.pos.bean.member

import androidx.annotation.StringRes
import java.math.BigDecimal

/**
 * Both argument lists default to empty, so resources without placeholders can omit them.
 */
data class MemberRechargeActivityAmountUiState(
    val id: String,
    val targetId: Long,
    val type: String,
    val standards: BigDecimal,
    val value: BigDecimal,
    @param:StringRes val titleResId: Int,
    val titleArguments: List<String> = emptyList(),
    @param:StringRes val supportingResId: Int,
    val supportingArguments: List<String> = emptyList(),
)
