/*
 * Shows a dialog where the user edits three timeout thresholds, in minutes, with sliders and then
 * saves or dismisses them. Each slider row reports a rounded whole number. The dialog clamps that
 * number to the field's own range and keeps it in local state. Every recomposition builds a draft
 * KdsTimeoutSettings from the three values. The draft's isValid check drives both the red warning
 * text and whether Save calls onSubmit. The close icon and Cancel both call onDismiss.
 */
package com.selvero.xyxpos.setting.dialog

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import com.selvero.xyxpos.core.kds.KdsTimeoutSettings
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.sdpAtLeast
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.button.CoreButtonTokens
import com.selvero.xyxpos.core.ui.dialog.CoreDialogTitleRow
import com.selvero.xyxpos.core.ui.dialog.CoreFormDialog
import com.selvero.xyxpos.core.ui.text.CoreActionButtonText
import com.selvero.xyxpos.core.ui.theme.OrderSystemTheme
import com.selvero.xyxpos.setting.R
import kotlin.math.roundToInt

@Composable
fun KdsTimeoutSettingDialog(
    initialSettings: KdsTimeoutSettings,
    onDismiss: () -> Unit,
    onSubmit: (KdsTimeoutSettings) -> Unit
) {
    // The state is keyed on initialSettings, so passing a settings object that is not equal to the
    // old one throws away unsaved slider edits and starts again from the new values.
    var aboutToTimeoutMinutes by remember(initialSettings) { mutableStateOf(initialSettings.aboutToTimeoutMinutes) }
    var timeoutMinutes by remember(initialSettings) { mutableStateOf(initialSettings.timeoutMinutes) }
    var seriousTimeoutMinutes by remember(initialSettings) { mutableStateOf(initialSettings.seriousTimeoutMinutes) }
    // The draft is rebuilt on each recomposition rather than remembered, so it always matches the
    // current slider state without any extra syncing.
    val draftSettings = KdsTimeoutSettings(
        aboutToTimeoutMinutes = aboutToTimeoutMinutes,
        timeoutMinutes = timeoutMinutes,
        seriousTimeoutMinutes = seriousTimeoutMinutes
    )

    CoreFormDialog(
        onDismiss = onDismiss,
        widthDp = 720f
    ) {
        Surface(
            modifier = Modifier.width(720.sdp()),
            shape = RoundedCornerShape(16.sdp()),
            color = Color.White
        ) {
            Column(
                modifier = Modifier.padding(32.sdp()),
                verticalArrangement = Arrangement.spacedBy(24.sdp()),
                horizontalAlignment = Alignment.Start
            ) {
                CoreDialogTitleRow(
                    onClose = onDismiss,
                    showDivider = false
                ) {
                    Text(text = stringResource(R.string.setting_kds_timeout_setting))
                }

                // Every slider spans 1 to 180, but each field clamps to its own narrower range.
                // Dragging this one to 150 stores 119, and since the slider reads its value back
                // from state, the thumb snaps back to 119. The clamps do not order the three
                // fields against each other; that check is left to isValid.
                KdsTimeoutSliderRow(
                    title = stringResource(R.string.setting_about_to_time_out),
                    minutes = aboutToTimeoutMinutes,
                    onValueChange = { aboutToTimeoutMinutes = it.coerceIn(1, 119) }
                )
                // The lower bound of 2 means a drag down to 1 is stored as 2.
                KdsTimeoutSliderRow(
                    title = stringResource(R.string.setting_timeout),
                    minutes = timeoutMinutes,
                    onValueChange = { timeoutMinutes = it.coerceIn(2, 120) }
                )
                // This is the only field that can reach the slider's full upper end of 180; its
                // lower bound is 3.
                KdsTimeoutSliderRow(
                    title = stringResource(R.string.setting_critical_timeout),
                    minutes = seriousTimeoutMinutes,
                    onValueChange = { seriousTimeoutMinutes = it.coerceIn(3, 180) }
                )

                // The warning appears whenever the current draft fails isValid, and it updates
                // live as the sliders move.
                if (!draftSettings.isValid) {
                    Text(
                        text = stringResource(R.string.setting_please_ensure_that_the_upcoming_timeout_is_less_than_the),
                        color = Color(0xFFEF4444),
                        fontSize = 20.ssp()
                    )
                }

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    KdsTimeoutDialogButton(
                        text = stringResource(id = com.selvero.xyxpos.core.R.string.core_common_cancel),
                        containerColor = Color(0xFFF3F4F6),
                        contentOrIconTint = Color(0xFF333333),
                        onClick = onDismiss
                    )

                    // Save is never disabled or styled differently. When the draft is invalid, a
                    // click simply does nothing, and the warning above is the only feedback.
                    KdsTimeoutDialogButton(
                        text = stringResource(id = com.selvero.xyxpos.core.R.string.core_common_save),
                        containerColor = Color(0xFFFF5C00),
                        contentOrIconTint = Color.White,
                        onClick = { if (draftSettings.isValid) onSubmit(draftSettings) }
                    )
                }
            }
        }
    }
}

/**
 * Shows one labelled slider with its current value formatted as minutes. It does no clamping
 * itself; every raw rounded value is passed to the caller's onValueChange.
 */
@Composable
private fun KdsTimeoutSliderRow(
    title: String,
    minutes: Int,
    onValueChange: (Int) -> Unit
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(8.sdp()),
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = title,
                color = Color.Black,
                fontSize = 24.ssp(),
                fontWeight = FontWeight.Medium
            )
            Text(
                text = stringResource(R.string.setting_min_format, minutes),
                color = Color(0xFF333333),
                fontSize = 24.ssp()
            )
        }

        // steps counts only the stops between the ends, so 178 plus the two endpoints gives 180
        // positions, one per minute from 1 to 180. roundToInt() maps any fractional value to the nearest stop.
        Slider(
            value = minutes.toFloat(),
            onValueChange = { onValueChange(it.roundToInt()) },
            valueRange = 1f..180f,
            steps = 178
        )
    }
}

/**
 * Modifier order matters here. The first padding sits outside the background, leaving a 16 gap
 * before the pill. Background and clickable come before the inner padding, so the padded content
 * area is coloured and clickable too.
 */
@Composable
private fun KdsTimeoutDialogButton(
    text: String,
    containerColor: Color,
    contentOrIconTint: Color,
    onClick: () -> Unit
) {
    Box(
        modifier = Modifier
            .padding(start = 16.sdp())
            .background(
                color = containerColor,
                shape = CoreButtonTokens.pillShape
            )
            .heightIn(min = 60.sdpAtLeast(44f))
            .clickable(onClick = onClick)
            .padding(horizontal = 32.sdp(), vertical = 14.sdp()),
        contentAlignment = Alignment.Center
    ) {
        CoreActionButtonText(
            text = text,
            color = contentOrIconTint,
            fontWeight = FontWeight.Medium,
            softWrap = false,
        )
    }
}

/**
 * Renders the dialog with default KdsTimeoutSettings and no-op callbacks, so buttons and sliders
 * have no effect outside local state.
 */
@Preview(widthDp = 720, heightDp = 820,showBackground = true)
@Composable
private fun KdsTimeoutSettingDialogPreview() {
    OrderSystemTheme {
        KdsTimeoutSettingDialog(
            initialSettings = KdsTimeoutSettings(),
            onDismiss = {},
            onSubmit = {}
        )
    }
}
