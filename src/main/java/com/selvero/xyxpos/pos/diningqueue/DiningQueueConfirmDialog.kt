/*
 * Shows a modal confirmation for a dining queue action, with a round icon, a centered title, an
 * optional subtitle and note, a divider and a row holding cancel and confirm actions.
 * DiningQueueConfirmDialog places BaseDialog inside PickupDialogHost and picks width and spacing
 * from whether a note is present and whether the window is portrait. The isLocked flag reaches
 * both dismiss lambdas, the back-press setting and both actions, so while it is true the dialog
 * can neither be closed nor confirmed. QueueConfirmAction draws each action cell and mutes its
 * text colour when disabled.
 */
package com.selvero.xyxpos.pos.diningqueue

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.selvero.xyxpos.core.R
import com.selvero.xyxpos.core.ui.adapt.isPortraitWindow
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.sdpAtLeast
import com.selvero.xyxpos.core.ui.adapt.sspAtLeast
import com.selvero.xyxpos.core.ui.dialog.BaseDialog
import com.selvero.xyxpos.core.ui.dialog.BaseDialogConfig
import com.selvero.xyxpos.core.ui.dialog.DialogBackground
import com.selvero.xyxpos.core.ui.diningqueue.diningQueueTextStyle
import com.selvero.xyxpos.core.ui.pickup.PickupDialogHost
import com.selvero.xyxpos.core.ui.pickup.pickupOrange
import com.selvero.xyxpos.core.ui.text.CoreActionButtonText

/**
 * The default cancelText and confirmText come from string resources and are resolved during
 * composition; isDone only changes which icon is drawn.
 */
@Composable
fun DiningQueueConfirmDialog(
    title: String,
    subtitle: String?,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
    isLocked: Boolean = false,
    isDone: Boolean = false,
    cancelText: String = stringResource(R.string.core_common_cancel),
    confirmText: String = stringResource(R.string.core_common_confirm),
    note: String? = null,
) {
    val isPortrait = isPortraitWindow()
    // A blank subtitle counts as absent, but hasNote checks only for null, so an empty note string
    // still switches the layout into its compact note mode.
    val hasSubtitle = !subtitle.isNullOrBlank()
    val hasNote = note != null
    // The host and BaseDialog get the same gated lambda, so no outside-tap or dialog dismissal
    // reaches onDismiss while isLocked is true.
    PickupDialogHost(onDismiss = { if (!isLocked) onDismiss() }) {
        // Width is 1240 only for a portrait window with no note; every other case uses 660. For
        // example, a portrait window with a note gets 660.
        BaseDialog(
            onDismiss = { if (!isLocked) onDismiss() },
            config = BaseDialogConfig(
                widthDp = if (isPortrait && !hasNote) 1240f else 660f,
                cornerRadiusDp = 26.4f,
                scrimColor = Color(0x50191919),
                dismissOnBackPress = !isLocked,
                background = DialogBackground.ColorBackground(
                    color = Color.White
                ),
            )
        ) {
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Top spacing checks the note before the subtitle. With both a subtitle and a note
                // the spacer is 32, with only a subtitle it is 64, and with neither it is 56.
                Spacer(
                    modifier = Modifier.height(
                        sdp(
                            when {
                                hasNote -> 32
                                hasSubtitle -> 64
                                else -> 56
                            }
                        )
                    )
                )
                Box(
                    modifier = Modifier
                        .size(sdp(88))
                        .background(color = queueSoft, shape = CircleShape),
                    contentAlignment = Alignment.Center,
                ) {
                    // The tint is Unspecified so the drawable keeps its own colours. The null
                    // contentDescription marks the icon as decorative, because the title carries
                    // the meaning.
                    Icon(
                        painter = painterResource(
                            if (isDone) R.drawable.pickup_confirm_done else R.drawable.pickup_confirm_call
                        ),
                        contentDescription = null,
                        modifier = Modifier.size(sdp(44)),
                        tint = Color.Unspecified,
                    )
                }
                QueueText(
                    text = title,
                    modifier = Modifier.padding(start = sdp(36), top = sdp(24), end = sdp(36)),
                    color = queueInk,
                    fontSize = sspAtLeast(32, 13f),
                    weight = FontWeight.Medium,
                    textAlign = TextAlign.Center,
                )
                // This uses the same blank check as hasSubtitle. When a note is present, the
                // subtitle gets a 12 top gap instead of 24 and smaller lower-bound font and
                // line-height values.
                if (!subtitle.isNullOrBlank()) {
                    QueueText(
                        text = subtitle,
                        modifier = Modifier.padding(
                            start = sdp(50),
                            top = sdp(if (hasNote) 12 else 24),
                            end = sdp(50)
                        ),
                        color = queueMuted,
                        fontSize = sspAtLeast(22, if (hasNote) 9f else 13f),
                        lineHeight = sspAtLeast(33, if (hasNote) 13f else 17f),
                        textAlign = TextAlign.Center,
                    )
                }
                // The note is drawn for any non-null value, including an empty string, so it
                // follows hasNote exactly.
                if (note != null) {
                    QueueText(
                        text = note,
                        modifier = Modifier.padding(start = sdp(50), top = sdp(16), end = sdp(50)),
                        color = queueMuted,
                        fontSize = sspAtLeast(20, 9f),
                        lineHeight = sspAtLeast(30, 13f),
                        textAlign = TextAlign.Center,
                    )
                }
                // The bottom spacer mirrors the top one but is smaller with a note: 24 with a
                // note, 64 with only a subtitle, 56 otherwise.
                Spacer(
                    modifier = Modifier.height(
                        sdp(
                            when {
                                hasNote -> 24
                                hasSubtitle -> 64
                                else -> 56
                            }
                        )
                    )
                )
                HorizontalDivider(
                    thickness = sdp(1),
                    color = queueBorder
                )
                // Both actions use weight(1f), so each one takes exactly half of the dialog's
                // width.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Cancel passes onDismiss through without the isLocked gate. It stays blocked
                    // only because enabled is false while locked.
                    QueueConfirmAction(
                        modifier = Modifier.weight(1f),
                        text = cancelText,
                        color = queueInk,
                        enabled = !isLocked,
                        onClick = onDismiss,
                    )
                    QueueConfirmAction(
                        modifier = Modifier.weight(1f),
                        text = confirmText,
                        color = pickupOrange,
                        enabled = !isLocked,
                        onClick = onConfirm,
                    )
                }
            }
        }
    }
}

/**
 * The order of modifiers matters here. heightIn comes before clickable, so the whole
 * minimum-height cell responds to taps. padding comes after clickable, so the padded area is also
 * part of the touch target.
 */
@Composable
private fun QueueConfirmAction(
    text: String,
    color: Color,
    modifier: Modifier,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    Box(
        modifier = modifier
            .heightIn(min = sdpAtLeast(114, 44f))
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .padding(horizontal = sdp(12), vertical = sdp(8)),
        contentAlignment = Alignment.Center,
    ) {
        // A disabled action draws its text in queueMuted instead of its given colour. softWrap is
        // false, so a long label stays on one line rather than growing the row.
        CoreActionButtonText(
            text = text,
            color = if (enabled) color else queueMuted,
            fontSize = sspAtLeast(24, 13f),
            fontWeight = FontWeight.Medium,
            softWrap = false,
            style = diningQueueTextStyle,
        )
    }
}
