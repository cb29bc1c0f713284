/*
 * Shows a dialog with a title and one switch. Each toggle updates local state and reports the new
 * value through onConfirm at once, while closing goes through onDismiss. The preview renders it
 * with sample values.
 */
package com.selvero.xyxpos.selforder.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview

import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.dialog.CoreDialogSwitch
import com.selvero.xyxpos.core.ui.theme.OrderSystemTheme
import com.selvero.xyxpos.core.ui.widght.CoreAutoSizeText

@Composable
fun SelfDeviceSwitchDialog(
    title: String,
    checked: Boolean,
    onConfirm: (Boolean) -> Unit,
    onDismiss: () -> Unit
) {
    // Keyed on checked, so a new value from the caller replaces the local state. Otherwise toggles
    // survive recomposition even if the caller never passes the new value back.
    val selectedState = remember(checked) { mutableStateOf(checked) }
    var selected by selectedState
    // Rebuilt only when the state holder or onConfirm changes, so the switch gets a stable
    // callback that never calls an outdated onConfirm.
    val updateChecked = remember(selectedState, onConfirm) {
        { value: Boolean ->
            selected = value
            // The local value is set first so the switch flips without waiting for the caller.
            // There is no separate confirm step: every toggle calls onConfirm.
            onConfirm(value)
        }
    }
    SelfSettingDialogFrame(
        onDismiss = onDismiss,
        widthFraction = 0.8f
    ) {
        // The first padding sits outside the grey rounded background, leaving a 20 margin. The
        // second padding spaces the content inside it.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(sdp(20))
                .background(Color(0xFFF5F6F8), RoundedCornerShape(sdp(14)))
                .padding(horizontal = sdp(20), vertical = sdp(24)),
            horizontalArrangement = Arrangement.spacedBy(sdp(24)),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) gives the title all width left after the switch, and the text shrinks
            // from 20 to 12 ssp to fit within two lines.
            CoreAutoSizeText(
                text = title,
                modifier = Modifier.weight(1f),
                color = SelfSettingTextColor,
                maxFontSize = ssp(20),
                minFontSize = ssp(12),
                fontWeight = FontWeight.Bold,
                minLines = 1,
                maxLines = 2
            )
            CoreDialogSwitch(
                checked = selected,
                onCheckedChange = updateChecked,
                checkedTrackColor = SelfSettingAccentColor,
                uncheckedTrackColor = Color(0xFFDFDFDF),
                thumbColor = Color.White
            )
        }
    }
}

@Composable
@Preview(showBackground = true, widthDp = 760, heightDp = 460)
private fun SelfDeviceSwitchDialogPreview() {
    OrderSystemTheme(designWidthDp = 430f) {
        SelfDeviceSwitchDialog(
            title = "出品",
            checked = true,
            onConfirm = {},
            onDismiss = {}
        )
    }
}
