/*
 * Renders the automatic table clear setting as a card whose shown values all come from an
 * AutoTableClearSettingUiState passed in. Tapping the switch row or a step button computes a new
 * value from that state and passes it to a callback. The card therefore changes on screen only
 * after the caller recomposes it with updated state. The private delay row appears only while the
 * feature is on.
 */
package com.selvero.xyxpos.setting.component

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import com.selvero.xyxpos.core.data.shop.MAX_AUTO_TABLE_CLEAR_DELAY_MINUTES
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.setting.R
import com.selvero.xyxpos.setting.bean.AutoTableClearSettingUiState
import com.selvero.xyxpos.setting.bean.SettingRowUiState

/**
 * Card of the automatic table clear setting: a switch row for the feature and, while it is on, a
 * stepper for the delay in minutes after settlement. Both values come from [state]; the card only
 * reports changes, so the caller must store them and pass the new state back.
 */
@Composable
fun AutoTableClearSettingCard(
    state: AutoTableClearSettingUiState,
    onEnabledChange: (Boolean) -> Unit,
    onDelayMinutesSelected: (Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(sdp(16)),
        color = Color.White,
    ) {
        Column(modifier = Modifier.fillMaxWidth()) {
            // The click sends the inverse of state.enabled: with enabled false, a tap sends true.
            // If the caller does not update the state, repeated taps keep sending the same value.
            SettingListRowItem(
                state = SettingRowUiState(
                    title = stringResource(R.string.table_auto_clear_section_title),
                    switchChecked = state.enabled,
                ),
                onClick = { onEnabledChange(!state.enabled) },
            )
            // While the feature is off, the stepper row is left out of the composition, but
            // delayMinutes stays in the state unchanged.
            if (state.enabled) {
                AutoTableClearDelayRow(
                    delayMinutes = state.delayMinutes,
                    onDelayMinutesSelected = onDelayMinutesSelected,
                )
            }
        }
    }
}

/**
 * Delay stepper. Each tap moves the delay by one minute within 0..MAX_AUTO_TABLE_CLEAR_DELAY_MINUTES;
 * the step buttons stop at either end.
 */
@Composable
private fun AutoTableClearDelayRow(
    delayMinutes: Int,
    onDelayMinutesSelected: (Int) -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = sdp(24), vertical = sdp(16)),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) lets the label take all width not used by the stepper, which pushes the
        // stepper to the row's end.
        Text(
            text = stringResource(R.string.table_auto_clear_delay_minutes),
            modifier = Modifier.weight(1f),
            color = Color(0xFF19191C),
            fontSize = ssp(24),
            fontWeight = FontWeight.Medium,
        )
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(sdp(12)),
        ) {
            // The button is disabled at 0, so the smallest value it sends is 0: at a delay of 1, a
            // tap sends 0.
            IconButton(
                enabled = delayMinutes > 0,
                onClick = { onDelayMinutesSelected(delayMinutes - 1) },
            ) {
                Icon(imageVector = Icons.Filled.Remove, contentDescription = null)
            }
            // A fixed width keeps the buttons in place as the number changes between one and more
            // digits.
            Text(
                text = delayMinutes.toString(),
                modifier = Modifier.width(sdp(96)),
                color = Color(0xFF19191C),
                fontSize = ssp(26),
                fontWeight = FontWeight.Medium,
                textAlign = TextAlign.Center,
            )
            // The button is disabled once the delay reaches MAX_AUTO_TABLE_CLEAR_DELAY_MINUTES, so
            // the largest value it sends is that maximum.
            IconButton(
                enabled = delayMinutes < MAX_AUTO_TABLE_CLEAR_DELAY_MINUTES,
                onClick = { onDelayMinutesSelected(delayMinutes + 1) },
            ) {
                Icon(imageVector = Icons.Filled.Add, contentDescription = null)
            }
        }
    }
}
