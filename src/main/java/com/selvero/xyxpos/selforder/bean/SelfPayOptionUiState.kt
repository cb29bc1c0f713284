/*
 * Holds the display data and optional payment identifiers for one selectable pay option.
 */
package com.selvero.xyxpos.selforder.bean

import com.selvero.xyxpos.core.data.payment.PaymentChannelCode
import com.selvero.xyxpos.core.ui.text.CoreText

/**
 * Options are enabled by default, and both payment identifiers default to null.
 */
data class SelfPayOptionUiState(
    val id: String,
    val title: CoreText,
    val subtitle: CoreText,
    val imageResId: Int,
    val enabled: Boolean = true,
    val methodId: Long? = null,
    val channelCode: PaymentChannelCode? = null
)
