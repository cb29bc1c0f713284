/*
 * Builds the shared frame for pickup dialogs: a header with title, optional description and close
 * button, a scrolling body filled by the caller's content slot, and a bottom row of
 * caller-supplied actions. PickupDialogFrame hands everything to PickupDialogHost, which opens a
 * dialog window at runtime or draws inline in previews, and inside it a BaseDialog sized by the
 * width and height arguments. The busy flag is checked on every dismissal path, so while it is
 * true the dialog cannot be closed by the user. Three header styles are chosen in order:
 * diningQueue first, then readableHeader, then a fixed default.
 */
package com.selvero.xyxpos.core.ui.pickup

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalInspectionMode
import androidx.compose.ui.text.font.FontWeight
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.adapt.sspAtLeast
import com.selvero.xyxpos.core.ui.dialog.AutoSizeDialog
import com.selvero.xyxpos.core.ui.dialog.BaseDialog
import com.selvero.xyxpos.core.ui.dialog.BaseDialogConfig
import com.selvero.xyxpos.core.ui.dialog.CoreDialogCloseButton
import com.selvero.xyxpos.core.ui.dialog.DialogBackground
import com.selvero.xyxpos.core.ui.diningqueue.diningQueueTextStyle

/**
 * Padding arguments are in dp and pass through sdp before use, while width and height go unscaled
 * into BaseDialogConfig. horizontalPaddingDp sets the header start and both sides of the body and
 * actions, but the header end is fixed at 32. titleFontSizeSp and titleFontWeight are read only by
 * the diningQueue header.
 */
@Composable
internal fun PickupDialogFrame(
    title: String,
    description: String,
    width: Float,
    height: Float,
    busy: Boolean,
    onDismiss: () -> Unit,
    divider: Boolean = false,
    readableHeader: Boolean = false,
    horizontalPaddingDp: Float = 48f,
    headerTopPaddingDp: Float = 28f,
    contentTopPaddingDp: Float = 28f,
    actionsBottomPaddingDp: Float = 34f,
    actionsSpacingDp: Float = 24f,
    diningQueue: Boolean = false,
    titleFontSizeSp: Int = 34,
    titleFontWeight: FontWeight = FontWeight.Bold,
    actions: @Composable RowScope.() -> Unit,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Dismissal from the host window is dropped while busy, so onDismiss only ever runs when no
    // operation is in flight.
    PickupDialogHost(
        onDismiss = {
            if (!busy) {
                onDismiss()
            }
        },
    ) {
        // The same busy guard is repeated here because BaseDialog has its own dismissal callback,
        // and dismissOnBackPress is tied to busy so back presses are blocked too.
        BaseDialog(
            onDismiss = {
                if (!busy) {
                    onDismiss()
                }
            },
            config = BaseDialogConfig(
                scrimColor = Color(0x3319191C),
                dismissOnBackPress = !busy,
                widthDp = width,
                heightDp = height,
                cornerRadiusDp = if (diningQueue) 26.4f else 28f,
                background = DialogBackground.ColorBackground(Color.White),
            ),
        ) {
            Column(
                modifier = Modifier.fillMaxSize(),
            ) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(
                            start = horizontalPaddingDp.sdp(),
                            top = headerTopPaddingDp.sdp(),
                            end = 32.sdp(),
                            bottom = 19.sdp(),
                        ),
                    verticalAlignment = Alignment.Top,
                ) {
                    // weight(1f) gives the text column all width not taken by the close button,
                    // keeping the button at the right edge; with Top alignment it lines up with
                    // the title's first line.
                    Column(
                        modifier = Modifier.weight(1f),
                        verticalArrangement = Arrangement.spacedBy(9.sdp()),
                    ) {
                        // If both diningQueue and readableHeader are true, the diningQueue style
                        // wins because it is tested first.
                        if (diningQueue) {
                            Text(
                                text = title,
                                color = Color(0xFF19191C),
                                fontSize = titleFontSizeSp.sspAtLeast(13f),
                                fontWeight = titleFontWeight,
                                style = diningQueueTextStyle,
                            )
                            // A blank description is left out entirely, so no empty line and no
                            // 9-unit spacedBy gap appear under the title.
                            if (description.isNotBlank()) {
                                Text(
                                    text = description,
                                    color = Color(0xFF828487),
                                    fontSize = 22.sspAtLeast(10f),
                                    style = diningQueueTextStyle,
                                )
                            }
                        } else if (readableHeader) {
                            Text(
                                text = title,
                                color = Color(0xFF19191C),
                                fontSize = 34.sspAtLeast(17f),
                                fontWeight = FontWeight.SemiBold,
                            )
                            if (description.isNotBlank()) {
                                Text(
                                    text = description,
                                    color = Color(0xFF828487),
                                    fontSize = 22.sspAtLeast(12f),
                                )
                            }
                        } else {
                            Text(
                                text = title,
                                color = Color(0xFF19191C),
                                fontSize = 34.ssp(),
                                lineHeight = 51.ssp(),
                            )
                            // In the default style the description Text is emitted even when
                            // blank, so it still takes a line of height plus the spacing gap.
                            Text(
                                text = description,
                                color = Color(0xFF828487),
                                fontSize = 22.ssp(),
                                lineHeight = 33.ssp(),
                            )
                        }
                    }
                    if (diningQueue) {
                        // The dining-queue button sets explicit size, icon size and a darker
                        // content color through the sdp property; the other branch keeps the
                        // button's defaults. In both, enabled = !busy blocks the direct onDismiss
                        // call.
                        CoreDialogCloseButton(
                            onClick = onDismiss,
                            enabled = !busy,
                            backgroundColor = Color.Transparent,
                            contentColor = Color(0xFF4A4C4E),
                            size = 40.sdp,
                            iconSize = 40.sdp,
                        )
                    } else {
                        CoreDialogCloseButton(
                            onClick = onDismiss,
                            enabled = !busy,
                            backgroundColor = Color.Transparent,
                        )
                    }
                }

                // The divider is drawn between the header and the scrolling body only when
                // requested; it is off by default.
                if (divider) {
                    HorizontalDivider(thickness = 1.sdp(), color = Color(0xFFE4E4E4))
                }

                // weight(1f) gives the body the height left over after the header and actions, so
                // long content scrolls here instead of pushing the actions out of the dialog.
                // Padding comes after verticalScroll, so it scrolls along with the content.
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth()
                        .verticalScroll(rememberScrollState())
                        .padding(
                            start = horizontalPaddingDp.sdp(),
                            top = contentTopPaddingDp.sdp(),
                            end = horizontalPaddingDp.sdp(),
                            bottom = 28.sdp(),
                        ),
                ) {
                    content()
                }

                // The actions row sits below the weighted body and so stays pinned to the bottom;
                // its gaps come from actionsSpacingDp.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(
                            start = horizontalPaddingDp.sdp(),
                            top = 4.sdp(),
                            end = horizontalPaddingDp.sdp(),
                            bottom = actionsBottomPaddingDp.sdp(),
                        ),
                    horizontalArrangement = Arrangement.spacedBy(actionsSpacingDp.sdp()),
                ) {
                    actions()
                }
            }
        }
    }
}

/**
 * Decides between a real dialog window and inline rendering, and passes onDismiss through
 * unchanged, so callers must apply their own busy guard.
 */
@Composable
internal fun PickupDialogHost(
    onDismiss: () -> Unit,
    content: @Composable () -> Unit,
) {
    // Previews render the content inline instead of opening a dialog window
    if (LocalInspectionMode.current) {
        content()
    } else {
        // AutoSizeDialog receives the same content lambda that previews draw directly, so the
        // preview and runtime layouts come from one composable.
        AutoSizeDialog(
            onDismiss = onDismiss,
            content = content,
        )
    }
}
