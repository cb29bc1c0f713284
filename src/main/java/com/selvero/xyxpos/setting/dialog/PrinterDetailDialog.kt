/*
 * Builds a printer-detail dialog in Compose with three stacked sections: a header row with an
 * optional back button, the title and a close button; a scrolling lazy list filled by the caller's
 * content lambda; and a footer with cancel and confirm actions. PrinterDetailDialog wraps these
 * sections in BaseDialog, sized by window orientation, and places a PrinterDetailDivider between
 * each pair of sections. The footer buttons come from PrinterDetailAction, which must be called
 * inside a Row because it uses weight. The close and cancel buttons always call onDismiss, while
 * BaseDialog's own dismiss goes to onBack when one is given.
 */
package com.selvero.xyxpos.setting.dialog

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import com.selvero.xyxpos.core.ui.adapt.LocalComposeWindowMetrics
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.sdpAtLeast
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.dialog.BaseDialog
import com.selvero.xyxpos.core.ui.dialog.BaseDialogConfig
import com.selvero.xyxpos.core.ui.dialog.CoreDialogCloseButton
import com.selvero.xyxpos.core.ui.dialog.DialogBackground
import com.selvero.xyxpos.core.ui.text.CoreActionButtonText
import com.selvero.xyxpos.setting.R

/**
 * Callers add list items through the LazyListScope receiver of content; itemSpacing is the gap
 * between items in sdp units, so the default of 12 becomes sdp(12).
 */
@Composable
internal fun PrinterDetailDialog(
    title: String,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
    onBack: (() -> Unit)? = null,
    itemSpacing: Int = 12,
    content: LazyListScope.() -> Unit,
) {
    val metrics = LocalComposeWindowMetrics.current
    val isPortrait = metrics.isPortrait
    // The maximum width in dp is 760 in portrait and 1120 in landscape, and it is passed to
    // BaseDialog as maxWidthDp.
    val dialogWidth = if (isPortrait) 760f else 1120f

    // When a back handler exists, BaseDialog's dismiss request runs onBack instead of onDismiss,
    // so that path returns a step rather than closing the dialog.
    BaseDialog(
        onDismiss = onBack ?: onDismiss,
        config = BaseDialogConfig(
            maxWidthDp = dialogWidth,
            cornerRadiusDp = 10f,
            background = DialogBackground.ColorBackground(Color(0xFFF4F4F5)),
        ),
    ) {
        Column(modifier = Modifier.fillMaxWidth()) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = sdp(94))
                    .padding(horizontal = sdp(40), vertical = sdp(12)),
                horizontalArrangement = Arrangement.spacedBy(sdp(16)),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The back button exists only when onBack is non-null. The outer Box, sized by
                // sdpAtLeast(40, 44f), carries the click, and the inner 40-sdp box draws the
                // tinted rounded square.
                if (onBack != null) {
                    Box(
                        modifier = Modifier
                            .size(sdpAtLeast(40, 44f))
                            .clickable(onClick = onBack),
                        contentAlignment = Alignment.Center,
                    ) {
                        Box(
                            modifier = Modifier
                                .size(sdp(40))
                                .background(
                                    color = Color(0xFFFFF1E8),
                                    shape = RoundedCornerShape(sdp(7)),
                                ),
                            contentAlignment = Alignment.Center,
                        ) {
                            // Color.Unspecified leaves the drawable's own colors untinted.
                            Icon(
                                painter = painterResource(R.drawable.ic_setting_printer_detail_back),
                                contentDescription = stringResource(com.selvero.xyxpos.corebase.R.string.core_action_back),
                                modifier = Modifier.size(sdp(22)),
                                tint = Color.Unspecified,
                            )
                        }
                    }
                }
                // weight(1f) gives the title all the width the other children leave, which pushes
                // the close button to the row's end.
                Text(
                    text = title,
                    modifier = Modifier.weight(1f),
                    color = Color(0xFF252525),
                    fontSize = ssp(30),
                    fontWeight = FontWeight.SemiBold,
                    lineHeight = ssp(45),
                )
                CoreDialogCloseButton(
                    onClick = onDismiss,
                )
            }

            PrinterDetailDivider()

            // weight(1f) inside the Column lets the list take only the height left after the
            // header and footer, so both stay visible while the items scroll.
            LazyColumn(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f),
                contentPadding = PaddingValues(horizontal = sdp(40), vertical = sdp(32)),
                verticalArrangement = Arrangement.spacedBy(sdp(itemSpacing)),
                content = content,
            )

            PrinterDetailDivider()

            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = sdp(40), vertical = sdp(24)),
                horizontalArrangement = Arrangement.spacedBy(sdp(16), Alignment.End),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Cancel calls onDismiss, the same callback as the close button, not onBack.
                PrinterDetailAction(
                    text = stringResource(com.selvero.xyxpos.core.R.string.core_common_cancel),
                    isPrimary = false,
                    onClick = onDismiss,
                )
                PrinterDetailAction(
                    text = stringResource(com.selvero.xyxpos.core.R.string.core_common_confirm),
                    isPrimary = true,
                    onClick = onConfirm,
                )
            }
        }
    }
}

@Composable
private fun PrinterDetailDivider() {
    // This is a full-width line one sdp tall that separates the header, list and footer.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(sdp(1))
            .background(Color(0xFFDCE0E8)),
    )
}

@Composable
private fun RowScope.PrinterDetailAction(
    text: String,
    isPrimary: Boolean,
    onClick: () -> Unit,
) {
    // A 999-sdp corner radius exceeds half of any button height here, so both ends are fully
    // rounded into a pill.
    val shape = RoundedCornerShape(sdp(999))
    // weight(1f) splits the row's width equally between the buttons, and widthIn clamps each one
    // to between 170 and 220 sdp.
    Box(
        modifier = Modifier
            .weight(1f)
            .widthIn(min = sdp(170), max = sdp(220))
            .heightIn(min = sdpAtLeast(56, 44f))
            .background(
                color = if (isPrimary) Color(0xFFFF5C00) else Color.White,
                shape = shape,
            )
            .then(
                if (isPrimary) {
                    Modifier
                } else {
                    Modifier.border(
                        width = sdp(1),
                        color = Color(0xFFD9DDE3),
                        shape = shape,
                    )
                },
            )
            .clickable(onClick = onClick)
            .padding(horizontal = sdp(24), vertical = sdp(10)),
        contentAlignment = Alignment.Center,
    ) {
        // White text sits on the orange primary fill and grey text on the white secondary fill,
        // with sizes from 22 down to a 17 minimum.
        CoreActionButtonText(
            text = text,
            color = if (isPrimary) Color.White else Color(0xFF4B5563),
            fontSize = ssp(22),
            minFontSize = ssp(17),
            fontWeight = FontWeight.Medium,
        )
    }
}
