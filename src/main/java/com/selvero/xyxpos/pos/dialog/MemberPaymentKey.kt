/*
 * Holds the label and styling of one member payment key, with columnSpan defaulting to one.
 */
package com.selvero.xyxpos.pos.dialog

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight

internal data class MemberPaymentKey(
    val label: String,
    val backgroundColor: Color,
    val textColor: Color,
    val fontWeight: FontWeight = FontWeight.Medium,
    val columnSpan: Int = 1,
)
