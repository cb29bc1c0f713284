/*
 * Draws a tappable checkbox row for turning ticket printing on or off. It is stateless: the caller
 * owns `checked` and must feed the new value from `onCheckedChange` back in, or the box will not
 * change. Tapping anywhere on the row toggles it, and the box's fill, border and check mark all
 * come from `checked`. The label text comes from a string resource when one is given, otherwise
 * from the plain `label` string.
 */
package com.selvero.xyxpos.pos.order

import androidx.annotation.StringRes
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.theme.OrderSystemTheme
import com.selvero.xyxpos.pos.R

@Composable
fun OrderPrintTicketCheckbox(
    checked: Boolean,
    label: String,
    onCheckedChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
    @StringRes labelRes: Int? = null,
) {
    // Putting `toggleable` on the whole row makes the label part of the tap target. The Checkbox
    // role lets accessibility services announce it as a checkbox, and the callback receives the
    // inverted value, e.g. `false` when it is currently `true`.
    Row(
        modifier = modifier
            .height(56.sdp())
            .toggleable(
                value = checked,
                role = Role.Checkbox,
                onValueChange = onCheckedChange,
            ),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The outer 32-unit slot centres the 24-unit box, keeping spacing before the label fixed.
        Box(
            modifier = Modifier.size(32.sdp()),
            contentAlignment = Alignment.Center,
        ) {
            // The same shape is reused for clip and border so the border follows the rounded
            // corners.
            val corner = RoundedCornerShape((2.sdp()))
            Box(
                modifier = Modifier
                    .size(24.sdp())
                    .clip(corner)
                    .background(
                        if (checked) {
                            // When checked, fill and border use the same color, so the border
                            // blends into the fill.
                            Color(0xFFFF5C00)
                        } else {
                            Color.White
                        },
                    )
                    .border(
                        width = 1.sdp(),
                        color = if (checked) Color(0xFFFF5C00) else Color(0xFFA5A5A5),
                        shape = corner,
                    ),
                contentAlignment = Alignment.Center,
            ) {
                if (checked) {
                    // The icon has no description because the row's checkbox role already reports
                    // the state.
                    Icon(
                        imageVector = Icons.Filled.Check,
                        contentDescription = null,
                        modifier = Modifier.size(20.sdp()),
                        tint = Color.White,
                    )
                }
            }
        }
        // `labelRes` wins when non-null. For example, with `labelRes` set and `label = ""`, the
        // resource text shows, and `label` is used only when `labelRes` is null.
        Text(
            text = labelRes?.let { stringResource(id = it) } ?: label,
            modifier = Modifier.padding(start = (8.sdp())),
            color = Color(0xFF19191C),
            fontSize = 22.ssp(),
            fontWeight = FontWeight.Normal,
        )
    }
}

/**
 * Preview of the checked state, where the empty `label` is ignored because `labelRes` is set.
 */
@Preview(showBackground = true, widthDp = 420)
@Composable
private fun OrderPrintTicketCheckboxCheckedPreview() {
    OrderSystemTheme {
        OrderPrintTicketCheckbox(
            labelRes = R.string.dining_print_ticket,
            label = "",
            onCheckedChange = {},
            checked = true
        )
    }
}

/**
 * Preview of the unchecked state: white box, grey border, no check mark.
 */
@Preview(showBackground = true, widthDp = 420)
@Composable
private fun OrderPrintTicketCheckboxUncheckedPreview() {
    OrderSystemTheme {
        OrderPrintTicketCheckbox(
            labelRes = R.string.dining_print_ticket,
            label = "",
            onCheckedChange = {},
            checked = false
        )
    }
}
