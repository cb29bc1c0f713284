/*
 * Shows the order's refund method and lets the user pick another, limited to the methods offered
 * for the order's channel. The option list is built from the channel. The shown method is the
 * caller's selection, or the first option when that selection is not offered. With one option it
 * renders read-only text; otherwise a text button opens a dropdown that reports each pick through
 * onSelected. The caller holds the selection, so this composable keeps only the menu's open state.
 */
package com.selvero.xyxpos.pos.dialog

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.KeyboardArrowDown
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.button.CoreButtonDefaults
import com.selvero.xyxpos.core.ui.theme.OrderSystemTheme
import com.selvero.xyxpos.core.ui.widght.CoreDropdownMenu
import com.selvero.xyxpos.core.ui.widght.CoreDropdownMenuItem
import com.selvero.xyxpos.pos.bean.order.OrderRefundMethod

@Composable
fun OrderRefundMethodPicker(
    channel: String?,
    selectedMethod: OrderRefundMethod,
    enabled: Boolean,
    onSelected: (OrderRefundMethod) -> Unit,
) {
    // The list is recomputed only when channel changes, so recompositions reuse the same list.
    val options = remember(channel) { OrderRefundMethod.optionsForChannel(channel) }
    // Fall back to the first option when the selection is not offered for this channel
    val current = selectedMethod.takeIf { it in options } ?: options.first()
    // A single option leaves nothing to choose, so it is shown as plain text whatever enabled is.
    if (options.size == 1) {
        Text(
            text = stringResource(current.titleResId),
            color = Color(0xFF364153),
            fontSize = 24.ssp,
            lineHeight = 32.ssp,
        )
        return
    }
    // Keyed on channel, so switching channels resets the menu to closed.
    var expanded by remember(channel) { mutableStateOf(false) }
    Box(contentAlignment = Alignment.TopStart) {
        TextButton(
            onClick = { expanded = true },
            enabled = enabled,
            contentPadding = CoreButtonDefaults.textContentPadding(),
        ) {
            Text(
                text = stringResource(current.titleResId),
                modifier = Modifier.weight(1f, fill = false),
                color = Color(0xFF364153),
                fontSize = 24.ssp,
                lineHeight = 32.ssp,
            )
            Icon(Icons.Outlined.KeyboardArrowDown, null, Modifier.size(20.sdp))
        }
        // If the picker is disabled while the menu is open, the menu hides but expanded stays
        // true, so the menu shows again when the picker is re-enabled unless it was dismissed
        // first.
        CoreDropdownMenu(
            expanded = expanded && enabled,
            onDismissRequest = { expanded = false },
        ) {
            // The highlighted item is current, which may be the fallback first option rather than
            // selectedMethod.
            options.forEach { option ->
                CoreDropdownMenuItem(
                    text = {
                        Text(
                            text = stringResource(option.titleResId),
                            fontSize = 24.ssp,
                            lineHeight = 32.ssp,
                        )
                    },
                    onClick = {
                        onSelected(option)
                        expanded = false
                    },
                    selected = current == option,
                )
            }
        }
    }
}

@Preview
@Composable
private fun RefundMethodPickerPreview() {
    OrderSystemTheme {
        OrderRefundMethodPicker(
            channel = "",
            selectedMethod = OrderRefundMethod.values().first(),
            enabled = true,
            onSelected = {},
        )
    }
}
