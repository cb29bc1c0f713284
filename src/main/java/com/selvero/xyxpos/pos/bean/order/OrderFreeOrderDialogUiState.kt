/*
 * Immutable settings for a free-order dialog: title, available amount and reason choices with an
 * optional default, while hint and confirm texts default to resource ids.
 */
package com.selvero.xyxpos.pos.bean.order

import com.selvero.xyxpos.pos.R
import java.math.BigDecimal

data class OrderFreeOrderDialogUiState(
    val title: String,
    val availableAmount: BigDecimal,
    val reasons: List<String>,
    val defaultReason: String? = null,
    val titleResId: Int? = null,
    val customReasonHint: String = "",
    val customReasonHintResId: Int? = R.string.pos_please_enter_a_custom_reason_2,
    val confirmButtonText: String = "",
    val confirmButtonTextResId: Int? = com.selvero.xyxpos.core.R.string.core_common_confirm
)
