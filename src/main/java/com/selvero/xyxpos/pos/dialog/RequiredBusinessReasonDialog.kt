/*
 * Shows a modal dialog in which the user must pick or type a reason before confirming an
 * operation. The public composable collects shop notes from ShopInfoManager, derives the reason
 * list and the default reason for the given note type, and passes them to a private content
 * composable. The content keeps the selection in local Compose state seeded from the default and
 * renders it through OperationReasonSingleSelection. On each recomposition it resolves the
 * selection to text, and the confirm button stays disabled until that text is non-blank, then
 * hands it to onConfirm.
 */
package com.selvero.xyxpos.pos.dialog

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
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
import com.selvero.xyxpos.core.ui.theme.OrderSystemTheme
import com.selvero.xyxpos.pos.R
import com.selvero.xyxpos.core.R as CoreR

@Composable
fun RequiredBusinessReasonDialog(
    title: String,
    reasonType: ShopNoteType,
    onDismiss: () -> Unit,
    onConfirm: (String) -> Unit,
) {
    // Collection runs only while the lifecycle is at least STARTED, and a new shop-note value
    // recomposes the open dialog with fresh reasons.
    val shopNotes by ShopInfoManager.shopNoteState.collectAsStateWithLifecycle()
    // Keyed on both shopNotes and reasonType, so the list is rebuilt only when either changes, not
    // on every recomposition.
    val legacyReasons = remember(shopNotes, reasonType) {
        shopNotes.toShopNoteTexts(reasonType)
    }
    val legacyDefaultReason = remember(shopNotes, reasonType) {
        shopNotes.toDefaultShopNoteText(reasonType)
    }
    // A missing default reason is passed as an empty string, so the content composable always
    // receives a non-null default.
    RequiredBusinessReasonDialogContent(
        title = title,
        reasons = legacyReasons,
        defaultReason = legacyDefaultReason.orEmpty(),
        onDismiss = onDismiss,
        onConfirm = onConfirm,
    )
}

@Composable
private fun RequiredBusinessReasonDialogContent(
    title: String,
    reasons: List<String>,
    defaultReason: String,
    onDismiss: () -> Unit,
    onConfirm: (String) -> Unit,
) {
    // Because remember is keyed on reasons and defaultReason, a change in either drops the user's
    // current choice and reseeds it from the default. Otherwise the selection survives
    // recomposition unchanged.
    val selectionState = remember(reasons, defaultReason) {
        mutableStateOf(
            OperationReasonSelectionUiState.fromDefaultReason(
                defaultReason = defaultReason,
                reasons = reasons,
            ),
        )
    }
    // Computed afresh on every recomposition from the current state, so the confirm button's
    // enabled flag and the value sent to onConfirm always match what is on screen.
    val resolvedReason = selectionState.value.resolvedReason(reasons)
    AutoSizeDialog(onDismiss = onDismiss) {
        // The scrim colour has alpha 0x66, about 40% opacity, over a dialog 900 dp wide with 18 dp
        // corners.
        BaseDialog(
            onDismiss = onDismiss,
            config = BaseDialogConfig(
                true,
                Color(0x66221D1F),
                widthDp = 900f,
                cornerRadiusDp = 18f,
                background = DialogBackground.ColorBackground(Color.White),
            ),
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(32.sdp),
                verticalArrangement = Arrangement.spacedBy(20.sdp),
                horizontalAlignment = Alignment.Start,
            ) {
                CoreDialogTitleRow(
                    onClose = onDismiss,
                    title = {
                        Text(
                            title,
                            fontSize = 30.ssp,
                            color = Color(0xFF19191C),
                            fontWeight = FontWeight.SemiBold,
                        )
                    },
                )

                // The label with its red required asterisk is shown only when predefined reasons
                // exist. With an empty list the label is omitted, but the selection component
                // below is still shown.
                if (reasons.isNotEmpty()) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            text = stringResource(R.string.pos_reason_for_selection),
                            fontSize = 24.ssp,
                            color = Color(0xB3364153),
                        )
                        Text(
                            text = "*",
                            fontSize = 24.ssp,
                            color = Color(0xFFFB2C36),
                        )
                    }
                }
                // onStateChange writes the new state back into selectionState, which triggers
                // recomposition and a new resolvedReason.
                OperationReasonSingleSelection(
                    reasons = reasons,
                    state = selectionState.value,
                    customHint = stringResource(R.string.pos_please_enter_a_custom_reason_2),
                    onStateChange = { selectionState.value = it },
                )

                Spacer(modifier = Modifier.height(4.sdp))

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(16.sdp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Both buttons have weight 1f, so they split the row width equally after the
                    // 16 sdp gap.
                    DialogButton(
                        text = stringResource(CoreR.string.core_common_cancel),
                        primary = false,
                        modifier = Modifier.weight(1f),
                        onClick = onDismiss,
                    )
                    // A blank result such as "  " keeps confirm disabled. A non-blank result is
                    // passed to onConfirm exactly as resolved, without trimming.
                    DialogButton(
                        text = stringResource(CoreR.string.core_common_confirm),
                        primary = true,
                        modifier = Modifier.weight(1f),
                        enabled = resolvedReason.isNotBlank(),
                        onClick = { onConfirm(resolvedReason) },
                    )
                }
            }
        }
    }
}

/**
 * The preview goes through the public composable, so its reasons come from ShopInfoManager's
 * current state rather than fixed sample data.
 */
@Composable
@Preview
private fun RequiredBusinessReasonDialogPreview() {
    OrderSystemTheme {
        RequiredBusinessReasonDialog(
            title = "寄存",
            reasonType = ShopNoteType.CANCEL_MEMBER_REASON,
            onDismiss = {},
            onConfirm = {},
        )
    }
}
