package com.selvero.xyxpos.pos.handover

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.pos.R

// Bottom bar: checkbox and label on the left, footer buttons on the right.
@Composable
fun ShiftHandoverBottomBar(
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    handoverEnabled: Boolean = true,
    onHandover: () -> Unit = {},
    onOpenDrawer: () -> Unit = {},
    modifier: Modifier = Modifier,
) {
    Surface(
        modifier = modifier.fillMaxWidth(),
        color = Color.White,
        shadowElevation = sdp(8),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = sdp(32), vertical = sdp(13)),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Half the bar width; tapping anywhere on the label or the gaps also toggles, by
            // sending the inverse of the current checked value. The state is owned by the caller,
            // so nothing changes until the caller passes a new value.
            Row(
                modifier = Modifier
                    .weight(1f)
                    .clickable { onCheckedChange(!checked) },
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Uses the same callback as the row, so tapping the box and tapping the label have
                // the same effect.
                Checkbox(
                    checked = checked,
                    onCheckedChange = onCheckedChange,
                    colors = CheckboxDefaults.colors(
                        checkedColor = shiftHandoverOrangeColor,
                        uncheckedColor = Color(0xFFB8B8BD),
                    ),
                )
                Text(
                    text = stringResource(R.string.pos_print_shift_slip),
                    color = Color(0xFF19191C),
                    fontSize = ssp(22),
                )
            }

            // Same weight as the checkbox row, so the buttons get the right half and sit against
            // its end.
            Box(
                modifier = Modifier.weight(1f),
                contentAlignment = Alignment.CenterEnd,
            ) {
                // Fills its half but is capped at 336 sdp. At the cap, each button is (336 − 16) /
                // 2 = 160 sdp.
                Row(
                    modifier = Modifier
                        .widthIn(max = sdp(336))
                        .fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(sdp(16)),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    ShiftHandoverFooterButtonItem(
                        text = stringResource(R.string.pos_open_drawer),
                        selected = false,
                        onClick = onOpenDrawer,
                        modifier = Modifier.weight(1f),
                    )
                    // Only this button takes an enabled flag from the caller.
                    ShiftHandoverFooterButtonItem(
                        text = stringResource(R.string.pos_handover_2),
                        selected = true,
                        enabled = handoverEnabled,
                        onClick = onHandover,
                        modifier = Modifier.weight(1f),
                    )
                }
            }
        }
    }
}
