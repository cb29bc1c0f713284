/*
 * Shows a modal form dialog for editing one line of text, with a title row and close action, a
 * focused text field, an inline empty-content warning, and Cancel and Save buttons. The typed text
 * lives in local Compose state seeded from initialValue. A trimmed copy is recomputed on every
 * recomposition and drives the warning, Save's colour and whether Save submits. Cancel and the
 * close action call onDismiss, and Save hands only the trimmed text to onSubmit. Nothing here
 * changes any state after either callback, so hiding the dialog is up to the caller.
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
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import com.selvero.xyxpos.core.R as CoreR
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.sdpAtLeast
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.button.CoreButtonTokens
import com.selvero.xyxpos.core.ui.dialog.CoreDialogFieldStyle
import com.selvero.xyxpos.core.ui.dialog.CoreDialogTitleRow
import com.selvero.xyxpos.core.ui.dialog.CoreFormDialog
import com.selvero.xyxpos.core.ui.text.CoreActionButtonText
import com.selvero.xyxpos.core.ui.theme.OrderSystemTheme
import com.selvero.xyxpos.core.ui.widght.CoreManagedOutlinedTextField
import com.selvero.xyxpos.setting.R

@Composable
fun KdsTextSettingDialog(
    title: String,
    initialValue: String,
    placeholder: String,
    onDismiss: () -> Unit,
    onSubmit: (String) -> Unit,
) {
    // Keying remember on initialValue keeps edits across recompositions, but a new initialValue
    // from the caller throws away whatever was typed and starts again from the new value.
    var input by remember(initialValue) { mutableStateOf(initialValue) }
    // Input "  abc " trims to "abc", while "   " trims to "" and counts as blank, so whitespace
    // alone never counts as content.
    val trimmed = input.trim()

    CoreFormDialog(
        onDismiss = onDismiss,
        widthDp = 900f,
    ) {
        Surface(
            modifier = Modifier.width(900f.sdp),
            shape = RoundedCornerShape(16.sdp),
            color = Color.White,
        ) {
            Column(
                modifier = Modifier.padding(32.sdp),
                verticalArrangement = Arrangement.spacedBy(22.sdp),
            ) {
                CoreDialogTitleRow(
                    onClose = onDismiss,
                    showDivider = false,
                ) {
                    androidx.compose.material3.Text(
                        text = title,
                        color = Color.Black,
                        fontSize = 30.ssp,
                        fontWeight = FontWeight.SemiBold,
                    )
                }

                // The field stores the raw text, spaces included, so the user sees exactly what
                // they typed. Trimming applies only to the warning, the Save colour and the
                // submitted value.
                CoreManagedOutlinedTextField(
                    value = input,
                    onValueChange = { input = it },
                    modifier = Modifier.fillMaxWidth(),
                    requestFocusOnEntry = true,
                    textStyle = TextStyle(
                        color = Color(0xFF111827),
                        fontSize = 24.ssp,
                    ),
                    placeholder = {
                        androidx.compose.material3.Text(
                            text = placeholder,
                            color = Color(0xFF9CA3AF),
                            fontSize = 22.ssp,
                        )
                    },
                    shape = CoreDialogFieldStyle.shape(),
                    colors = CoreDialogFieldStyle.colors(),
                )

                // The warning also shows as soon as the dialog opens if initialValue is empty or
                // whitespace only.
                if (trimmed.isBlank()) {
                    androidx.compose.material3.Text(
                        text = stringResource(R.string.setting_content_cannot_be_empty),
                        color = Color(0xFFEF4444),
                        fontSize = 20.ssp,
                    )
                }

                // The row pushes its content to the end, and each button adds its own 16 start
                // padding, which also sets the gap between Cancel and Save.
                Row(
                    modifier = Modifier
                        .fillMaxWidth(),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    KdsTextDialogButton(
                        text = stringResource(CoreR.string.core_common_cancel),
                        background = Color(0xFFF3F4F6),
                        contentColor = Color(0xFF333333),
                        onClick = onDismiss,
                    )
                    // Save looks disabled and does nothing while the trimmed input is blank
                    KdsTextDialogButton(
                        text = stringResource(CoreR.string.core_common_save),
                        background = if (trimmed.isBlank()) Color(0xFFE5E7EB) else Color(0xFFFF5C00),
                        contentColor = Color.White,
                        onClick = {
                            if (trimmed.isNotBlank()) {
                                // Only the trimmed text is passed on, so leading and trailing
                                // whitespace never reaches the caller.
                                onSubmit(trimmed)
                            }
                        },
                    )
                }
            }
        }
    }
}

@Composable
private fun KdsTextDialogButton(
    text: String,
    background: Color,
    contentColor: Color,
    onClick: () -> Unit,
) {
    // Modifier order matters here. The first padding sits outside the background, so it acts as a
    // margin and is not tappable. Clickable comes after the background and minimum height, so the
    // tap area is the whole pill. The last padding spaces the label inside that tap area.
    Box(
        modifier = Modifier
            .padding(start = 16.sdp)
            .background(background, CoreButtonTokens.pillShape)
            .heightIn(min = 60.sdpAtLeast(44.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 32.sdp, vertical = 14.sdp),
        contentAlignment = Alignment.Center,
    ) {
        // softWrap is off, so the label stays on one line.
        CoreActionButtonText(
            text = text,
            color = contentColor,
            fontWeight = FontWeight.Medium,
            softWrap = false,
        )
    }
}

@Preview
@Composable
private fun KdsTextSettingDialogPreview() {
    OrderSystemTheme {
        // The sample initialValue is not blank, so the preview shows Save in its active colour and
        // no warning. The callbacks do nothing.
        KdsTextSettingDialog(
            title = "后台音量",
            initialValue = "提醒音量",
            placeholder = "请输入内容",
            onDismiss = {},
            onSubmit = {},
        )
    }
}
