/*
 * Shows a confirmation dialog for cancelling an opened table or a quick order, and asks for a
 * cancel reason first. Shop notes of the cancel-table-reason type come from ShopInfoManager's
 * state flow and become the preset choices and a default. The chosen reason is kept in local
 * selection state and resolved into a string. The dismissLocked flag blocks every close path and
 * disables the inputs. The confirm button hands the resolved reason to onConfirm only when that
 * reason is not blank.
 */
package com.selvero.xyxpos.pos.dialog

import androidx.compose.foundation.BorderStroke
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
import androidx.compose.foundation.shape.RoundedCornerShape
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
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.selvero.xyxpos.core.data.shop.ShopInfoManager
import com.selvero.xyxpos.core.data.shop.ShopNoteType
import com.selvero.xyxpos.core.data.shop.toDefaultShopNoteText
import com.selvero.xyxpos.core.data.shop.toShopNoteTexts
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.dialog.AutoSizeDialog
import com.selvero.xyxpos.core.ui.dialog.BaseDialog
import com.selvero.xyxpos.core.ui.dialog.BaseDialogConfig
import com.selvero.xyxpos.core.ui.dialog.CoreDialogTitleRow
import com.selvero.xyxpos.core.ui.dialog.DialogBackground
import com.selvero.xyxpos.core.ui.text.CoreActionButtonText
import com.selvero.xyxpos.core.ui.theme.OrderSystemTheme
import com.selvero.xyxpos.pos.R

@Composable
fun OpenDeskCancelDialog(
    tableName: String,
    onDismiss: () -> Unit,
    onConfirm: (String) -> Unit,
    isQuickOrder: Boolean = false,
    dismissLocked: Boolean = false
) {
    // Collected with lifecycle awareness, so updated shop notes recompose the dialog. The two
    // derived values below are keyed on shopNotes, so they are recomputed only when the notes
    // change, not on every recomposition.
    val shopNotes by ShopInfoManager.shopNoteState.collectAsStateWithLifecycle()
    val shopNoteTexts = remember(shopNotes) {
        shopNotes.toShopNoteTexts(ShopNoteType.CANCEL_TABLE_REASON)
    }
    val defaultReason = remember(shopNotes) {
        shopNotes.toDefaultShopNoteText(ShopNoteType.CANCEL_TABLE_REASON)
    }
    // Keyed on tableName and isQuickOrder, not on shopNotes. Switching table or mode rebuilds the
    // state from the current default. A later change to the notes keeps the user's current
    // selection instead of reapplying a new default.
    var reasonSelectionState by remember(tableName, isQuickOrder) {
        mutableStateOf(OperationReasonSelectionUiState.fromDefaultReason(defaultReason, shopNoteTexts))
    }
    // Recomputed on every recomposition from the current selection and the current note texts.
    // This one value both gates the confirm button and is what onConfirm receives.
    val reason = reasonSelectionState.resolvedReason(shopNoteTexts)
    val dialogTitle = if (isQuickOrder) {
        stringResource(R.string.pos_cancel_quick_order)
    } else {
        stringResource(R.string.pos_cancel_table)
    }
    val dialogMessage = if (isQuickOrder) {
        stringResource(R.string.pos_cancel_quick_order_message)
    } else {
        // A blank table name falls back to the generic current-table label. For example, "" or "
        // " both show that label instead of an empty slot in the message.
        stringResource(
            com.selvero.xyxpos.corebase.R.string.core_dynamic_cancel_table_opening_for_the_table_will_return_to_available_format,
            tableName.ifBlank { stringResource(R.string.pos_current_table) }
        )
    }
    val backButtonText = if (isQuickOrder) {
        stringResource(R.string.pos_continue_ordering)
    } else {
        stringResource(R.string.pos_back)
    }
    val confirmButtonText = if (isQuickOrder) {
        stringResource(R.string.pos_confirm_cancel_quick_order)
    } else {
        stringResource(R.string.pos_confirm)
    }
    // Dismissal is ignored while the dialog is locked.
    val guardedDismiss = remember(dismissLocked, onDismiss) {
        {
            // The remember keys matter here. Without dismissLocked as a key, the lambda would keep
            // the value it captured first (false) and let dismissal through after the dialog was
            // locked.
            if (!dismissLocked) {
                onDismiss()
            }
        }
    }

    // The same guarded lambda is passed to the outer dialog, the base dialog, the title close
    // button and the back button. That way each close path respects the lock.
    AutoSizeDialog(onDismiss = guardedDismiss) {
        BaseDialog(
            onDismiss = guardedDismiss,
            config = BaseDialogConfig(
                true,
                Color(0xB3121119),
                false,
                background = DialogBackground.ColorBackground(
                    color = Color.White,
                    border = null
                ),
                maxWidthDp = 760f,
                cornerRadiusDp = 18f
            )
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 40.sdp, vertical = 32.sdp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                CoreDialogTitleRow(onClose = guardedDismiss) {
                    Text(
                        text = dialogTitle,
                        color = Color(0xFF19191C),
                        fontSize = 30.ssp,
                        fontWeight = FontWeight.SemiBold
                    )
                }

                Spacer(modifier = Modifier.height(24.sdp))

                Text(
                    text = dialogMessage,
                    color = Color(0xFF5B5F66),
                    fontSize = 24.ssp,
                    lineHeight = 36.ssp
                )

                Spacer(modifier = Modifier.height(24.sdp))

                // The heading with its red required marker appears only when preset reasons exist.
                // The selection component below is rendered either way.
                if (shopNoteTexts.isNotEmpty()) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Start
                    ) {
                        Text(
                            text = stringResource(R.string.pos_reason_for_selection),
                            color = Color(0xB3364153),
                            fontSize = 24.ssp
                        )
                        Text(
                            text = "*",
                            color = Color(0xFFFB2C36),
                            fontSize = 24.ssp
                        )
                    }

                    Spacer(modifier = Modifier.height(12.sdp))
                }

                // Edits flow back through onStateChange into reasonSelectionState, which updates
                // the resolved reason on the next recomposition. The selection is disabled while
                // locked, so the reason cannot change mid-processing.
                OperationReasonSingleSelection(
                    reasons = shopNoteTexts,
                    state = reasonSelectionState,
                    customHint = stringResource(R.string.pos_please_enter_a_custom_reason_2),
                    enabled = !dismissLocked,
                    onStateChange = { reasonSelectionState = it }
                )

                Spacer(modifier = Modifier.height(28.sdp))

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(18.sdp),
                    verticalAlignment = Alignment.Top
                ) {
                    OpenDeskCancelActionButton(
                        text = backButtonText,
                        isPrimary = false,
                        modifier = Modifier.weight(1f),
                        enabled = !dismissLocked,
                        onClick = guardedDismiss
                    )
                    // While locked, the label switches to the processing text and the button is
                    // disabled. This stops repeat taps from calling onConfirm again before the
                    // caller unlocks or closes the dialog.
                    OpenDeskCancelActionButton(
                        text = if (dismissLocked) {
                            stringResource(com.selvero.xyxpos.core.R.string.core_common_processing)
                        } else {
                            confirmButtonText
                        },
                        isPrimary = true,
                        modifier = Modifier.weight(1f),
                        enabled = !dismissLocked && reason.isNotBlank(),
                        onClick = { onConfirm(reason) }
                    )
                }
            }
        }
    }
}

/**
 * Draws a pill-shaped action button with primary or secondary styling. The disabled look overrides
 * both styles, for the fill and for the text colour, while only the secondary style gets a border.
 * With enabled false, clickable ignores taps, so onClick is not called.
 */
@Composable
private fun OpenDeskCancelActionButton(
    text: String,
    isPrimary: Boolean,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    onClick: () -> Unit
) {
    // The height is a minimum rather than fixed, so a long label can grow the button instead of
    // being clipped. The 36 corner radius is half of the 72 minimum height, which gives fully
    // rounded ends at that height.
    Surface(
        modifier = modifier
            .heightIn(min = 72.sdp)
            .clickable(enabled = enabled, onClick = onClick),
        shape = RoundedCornerShape(36.sdp),
        color = when {
            // Checked first, so a disabled primary button shows the grey fill instead of the
            // orange one.
            !enabled -> Color(0xFFE5E7EB)
            isPrimary -> Color(0xFFFF690A)
            else -> Color.White
        },
        border = if (isPrimary) {
            null
        } else {
            BorderStroke(1.sdp, Color(0xFFD1D5DC))
        }
    ) {
        Box(contentAlignment = Alignment.Center) {
            CoreActionButtonText(
                text = text,
                modifier = Modifier.padding(horizontal = 10.sdp, vertical = 12.sdp),
                color = when {
                    // Mirrors the fill order above, so disabled text turns grey whatever the
                    // style.
                    !enabled -> Color(0xFF9CA3AF)
                    isPrimary -> Color.White
                    else -> Color(0xFF364153)
                },
                fontSize = 24.ssp,
                fontWeight = FontWeight.Medium
            )
        }
    }
}

 /**
  * Renders the table variant with default flags: not a quick order and not locked, so both buttons
  * are active when a reason resolves.
  */
 @Preview(
     name = "开台取消弹窗",
     widthDp = 786,
     heightDp = 512,
     showBackground = true,
     backgroundColor = 0xFFF7F7F7
 )
 @Composable
 private fun OpenDeskCancelDialogPreview() {
     OrderSystemTheme {
         // Reasons come from ShopInfoManager's current state, so the preset list shows whatever
         // notes that state holds in the preview environment.
         OpenDeskCancelDialog(
             tableName = "实验台",
             onDismiss = {},
             onConfirm = {}
         )
     }
 }

 /**
  * Renders the quick-order variant, which swaps the title, message and both button labels. The
  * table name goes unused here because the quick-order message does not include it.
  */
 @Preview(
     name = "火速点单取消弹窗",
     widthDp = 786,
     heightDp = 512,
     showBackground = true,
     backgroundColor = 0xFFF7F7F7
 )
 @Composable
 private fun QuickOrderCancelDialogPreview() {
     OrderSystemTheme {
         OpenDeskCancelDialog(
             tableName = "火速点单",
             isQuickOrder = true,
             onDismiss = {},
             onConfirm = {}
         )
     }
 }
