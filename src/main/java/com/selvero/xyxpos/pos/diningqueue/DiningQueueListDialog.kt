/*
 * Draws the dining-queue list dialog: a header with two tabs, Queue and History, plus a close
 * button, above content that the caller supplies. The dialog does not store which tab is selected.
 * The caller passes viewingHistory in, and a tap on a tab reports the wanted value through
 * onHistory, so the caller must update its state and recompose. The caller receives a modifier to
 * apply to its content, which sizes the content to the space left under the header.
 */
package com.selvero.xyxpos.pos.diningqueue

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import com.selvero.xyxpos.core.ui.adapt.sdpAtLeast
import com.selvero.xyxpos.core.ui.adapt.sspAtLeast
import com.selvero.xyxpos.core.ui.dialog.BaseDialog
import com.selvero.xyxpos.core.ui.dialog.BaseDialogConfig
import com.selvero.xyxpos.core.ui.dialog.CoreDialogCloseButton
import com.selvero.xyxpos.core.ui.dialog.DialogBackground
import com.selvero.xyxpos.core.ui.diningqueue.diningQueueTextStyle
import com.selvero.xyxpos.core.ui.pickup.PickupDialogHost
import com.selvero.xyxpos.core.ui.text.CoreActionButtonText
import com.selvero.xyxpos.pos.R

/**
 * Calls onDismiss from the host, from the dialog's own dismissal and from the close button, so a
 * dismissal can be reported more than once.
 */
@Composable
fun DiningQueueListDialog(
    viewingHistory: Boolean,
    onHistory: (Boolean) -> Unit,
    onDismiss: () -> Unit,
    content: @Composable (Modifier) -> Unit
) {
    PickupDialogHost(onDismiss = onDismiss) {
        BaseDialog(
            onDismiss = onDismiss,
            config = BaseDialogConfig(
                scrimColor = Color(0x5919191C),
                widthDp = 1000f,
                cornerRadiusDp = 36f,
                background = DialogBackground.ColorBackground(Color.White)
            )
        ) {
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(start = 30.sdpAtLeast(10f), top = 24.sdpAtLeast(8f), end = 24.sdpAtLeast(8f), bottom = 12.sdpAtLeast(4f)),
                        horizontalArrangement = Arrangement.spacedBy(16.sdpAtLeast(6f)),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // With weight(1f), the tab strip takes all the width the close button
                        // leaves over. selectableGroup marks the two tabs as one group for
                        // accessibility services.
                        Row(
                            modifier = Modifier
                                .weight(1f)
                                .clip(diningQueueControlShape(true))
                                .background(queueTile)
                                .selectableGroup(),
                            horizontalArrangement = Arrangement.spacedBy(4.sdpAtLeast(2f)),
                            verticalAlignment = Alignment.Top
                        ) {
                            // remember(onHistory) keeps the same lambda across recompositions and
                            // rebuilds it only when onHistory changes. Because of this, the tab is
                            // not recomposed just because a new lambda was made.
                            QueueListTab(
                                title = stringResource(R.string.queue_title),
                                selected = !viewingHistory,
                                onClick = remember(onHistory) { { onHistory(false) } },
                                modifier = Modifier.weight(1f)
                            )
                            // The two tabs use opposite values of viewingHistory, so exactly one
                            // tab is shown as selected at any time.
                            QueueListTab(
                                title = stringResource(R.string.queue_history),
                                selected = viewingHistory,
                                onClick = remember(onHistory) { { onHistory(true) } },
                                modifier = Modifier.weight(1f)
                            )
                        }
                        CoreDialogCloseButton(
                            onClick = onDismiss,
                            backgroundColor = Color.Transparent
                        )
                    }
                    // weight(1f, fill = false) limits the content to the height left below the
                    // header. Short content keeps its own height and is not stretched to fill that
                    // space.
                    content(Modifier.weight(1f, fill = false).fillMaxWidth())
                }
        }
    }
}

/**
 * Draws one tab as a selectable box with the Tab role. Its background and text colour depend on
 * selected.
 */
@Composable
private fun QueueListTab(
    title: String,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier
) {
    // clip comes before background and selectable, so both the fill and the touch ripple follow
    // the rounded shape. Padding comes after selectable, so the padded area still responds to
    // taps.
    Box(
        modifier = modifier
            .heightIn(min = 94.sdpAtLeast(44f))
            .clip(diningQueueControlShape(true))
            .background(if (selected) queueSoft else Color.Transparent)
            .selectable(
                selected = selected,
                role = Role.Tab,
                onClick = onClick
            )
            .padding(horizontal = 12.sdpAtLeast(4f)),
        contentAlignment = Alignment.Center
    ) {
        // The accent text colour is used only when the tab is selected; otherwise the text is
        // drawn in queueInk.
        CoreActionButtonText(
            text = title,
            color = if (selected) queueAccentText else queueInk,
            fontSize = 30.sspAtLeast(13f),
            fontWeight = FontWeight.Medium,
            maxLines = 2,
            softWrap = false,
            style = diningQueueTextStyle
        )
    }
}
