/*
 * Describes one payment keypad key: its label, colours, font weight, and press action, which
 * defaults to appending.
 */
package com.selvero.xyxpos.pos.dialog

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight

internal data class PaymentKey(
    val label: String,
    val backgroundColor: Color,
    val textColor: Color,
    val fontWeight: FontWeight = FontWeight.Medium,
    val action: PaymentKeyAction = PaymentKeyAction.APPEND
)
