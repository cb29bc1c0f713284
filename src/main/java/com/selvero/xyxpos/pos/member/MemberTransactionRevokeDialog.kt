/*
 * Shows the detail dialog for revoking a member top-up or withdrawing stored value, with the same
 * layout for both cases. The reason options and the default reason come from the shared shop note
 * cache, not from uiState. The chosen reason is held in local Compose state, and the submit button
 * only fires onContinueRefund with that reason when it is non-blank. Two private helpers lay out a
 * label/value summary row and a labelled required field with a red asterisk. Each displayed text
 * uses its resource id when one is set, and otherwise falls back to the matching plain string.
 */
package com.selvero.xyxpos.pos.member

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.KeyboardArrowDown
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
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
import com.selvero.xyxpos.core.ui.dialog.BaseDialog
import com.selvero.xyxpos.core.ui.dialog.BaseDialogConfig
import com.selvero.xyxpos.core.ui.dialog.CoreDialogScaffold
import com.selvero.xyxpos.core.ui.dialog.DialogBackground
import com.selvero.xyxpos.core.ui.theme.OrderSystemTheme
import com.selvero.xyxpos.pos.R
import com.selvero.xyxpos.pos.bean.member.MemberTransactionRevokeDialogUiState
import com.selvero.xyxpos.pos.dialog.OperationReasonSelectionUiState
import com.selvero.xyxpos.pos.dialog.OperationReasonSingleSelection

/**
 * 会员撤销/退储详情弹窗公共组件。
 *
 * 设计说明：
 * - 充值撤销与退储弹窗结构相同，差异只在于标题、文案、按钮文本等展示内容，
 *   因此抽成一个公共组件复用。
 * - 原因字段使用门店统一维护的“撤销充值原因”基础资料；
 *   当前 dialog 只负责消费统一缓存结果并渲染。
 */
@Composable
fun MemberTransactionRevokeDialog(
    uiState: MemberTransactionRevokeDialogUiState,
    onDismiss: () -> Unit,
    onContinueRefund: (String) -> Unit,
) {
    // 原因列表与默认原因都取自门店基础资料缓存。
    val shopNoteState by ShopInfoManager.shopNoteState.collectAsStateWithLifecycle()
    // Keyed on shopNoteState, so the cancel-recharge reason list is rebuilt only when the cache
    // emits a new state, not on every recomposition.
    val reasonTexts = remember(shopNoteState) { shopNoteState.toShopNoteTexts(ShopNoteType.CANCEL_RECHARGE_REASON) }
    val defaultReasonText = remember(shopNoteState) {
        shopNoteState.toDefaultShopNoteText(ShopNoteType.CANCEL_RECHARGE_REASON)
    }
    // The selection is keyed on the reason list, uiState and the default reason. A change to any
    // of them rebuilds the selection from the default, which drops whatever the user had picked or
    // typed.
    var reasonSelection by remember(reasonTexts, uiState, defaultReasonText) {
        mutableStateOf(
            OperationReasonSelectionUiState.fromDefaultReason(defaultReasonText, reasonTexts)
        )
    }
    // Recomputed on every recomposition from the current selection and list. canSubmit depends on
    // it, so a blank resolved reason (for example, nothing selected and an empty custom note)
    // disables submission.
    val refundReason = reasonSelection.resolvedReason(reasonTexts)
    val canSubmit = refundReason.isNotBlank()
    // If a resource id is set, the submitButtonArguments list is spread as its format arguments.
    // When the id is null, the plain submitButtonText is used unchanged and the arguments are
    // ignored.
    val submitButtonText = uiState.submitButtonTextResId?.let { resId ->
        stringResource(resId, *uiState.submitButtonArguments.toTypedArray())
    } ?: uiState.submitButtonText

    // Back press and a tap on the scrim both route to onDismiss, the same callback as the close
    // icon and the cancel button. The dialog has a fixed size of 900 by 780.
    BaseDialog(
        onDismiss = onDismiss,
        config = BaseDialogConfig(
            dismissOnBackPress = true,
            scrimColor = Color(0x3319191C),
            dismissOnClickOutside = true,
            widthDp = 900f,
            heightDp = 780f,
            cornerRadiusDp = 10f,
            background = DialogBackground.ColorBackground(Color.White),
        ),
    ) {
        CoreDialogScaffold(
            title = uiState.titleResId?.let { stringResource(it) } ?: uiState.title,
            onClose = onDismiss,
            actions = {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(sdp(16)),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The cancel button only dismisses and never reports a reason.
                    MemberTransactionDialogButton(
                        text = stringResource(com.selvero.xyxpos.core.R.string.core_common_cancel),
                        containerColor = Color.White,
                        contentColor = Color(0xFF364153),
                        borderColor = Color(0xFFD1D5DC),
                        modifier = Modifier.weight(1f),
                        onClick = onDismiss,
                    )
                    // The button stays clickable when disabled; the gray colors only signal that
                    // state. The click handler checks canSubmit again, so with a blank reason a
                    // tap does nothing, and with a reason such as a selected option it passes that
                    // text to onContinueRefund.
                    MemberTransactionDialogButton(
                        text = submitButtonText,
                        containerColor = if (canSubmit) MemberCenterStyle.brandOrange else Color(0xFFE5E7EB),
                        contentColor = if (canSubmit) Color.White else Color(0xFF9CA3AF),
                        borderColor = Color.Transparent,
                        modifier = Modifier.weight(1f),
                        onClick = { if (canSubmit) onContinueRefund(refundReason) },
                    )
                }
            },
        ) {
            // Warning text follows the same rule as the title: a non-null warningTextResId wins
            // over warningText.
            Text(
                text = uiState.warningTextResId?.let { stringResource(it) } ?: uiState.warningText,
                color = Color(0xFF6A7282),
                fontSize = ssp(26),
                lineHeight = ssp(39),
            )
            // Both amounts are shown exactly as the pre-formatted strings supplied in uiState; no
            // formatting happens here.
            MemberTransactionSummaryRow(
                label = stringResource(R.string.pos_refund_top_up_amount),
                value = uiState.refundAmountText,
            )
            MemberTransactionSummaryRow(
                label = stringResource(R.string.pos_deduct_the_gift_amount),
                value = uiState.deductGiftAmountText,
            )
            // The refund method is displayed as text next to a down-arrow icon, and no selection
            // handler is attached in this composable.
            MemberTransactionRequiredField(label = stringResource(R.string.pos_refund_method)) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(sdp(8)),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        text = uiState.refundMethodTextResId?.let { stringResource(it) } ?: uiState.refundMethodText,
                        color = Color(0xFF364153),
                        fontSize = ssp(26),
                        fontWeight = FontWeight.Medium,
                    )
                    Icon(
                        imageVector = Icons.Outlined.KeyboardArrowDown,
                        contentDescription = null,
                        modifier = Modifier.size(sdp(24)),
                        tint = Color(0xFF6A7282),
                    )
                }
            }
            // onStateChange writes back into reasonSelection. That triggers a recomposition, which
            // recomputes refundReason, canSubmit and the submit button colors.
            MemberTransactionRequiredField(label = stringResource(R.string.pos_reason_for_selection)) {
                // 标准原因选项 + 自定义补充说明。
                OperationReasonSingleSelection(
                    reasons = reasonTexts,
                    state = reasonSelection,
                    customHint = uiState.customReasonPlaceholderResId?.let { stringResource(it) }
                        ?: uiState.customReasonPlaceholder,
                    onStateChange = { reasonSelection = it },
                )
            }
        }
    }
}

/**
 * Lays out a label on the left and its value on the right across the full width.
 */
@Composable
private fun MemberTransactionSummaryRow(
    label: String,
    value: String,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = label,
            color = Color(0xFF364153),
            fontSize = ssp(26),
        )
        // This empty weighted Box takes all leftover width, which pushes the value text to the
        // right edge whatever the label length.
        Box(modifier = Modifier.weight(1f))
        Text(
            text = value,
            color = Color(0xFF0A0A0A),
            fontSize = ssp(26),
            fontWeight = FontWeight.Medium,
        )
    }
}

/**
 * Stacks a label row, marked with a red asterisk, above the caller's content, with 16 sdp between
 * them.
 */
@Composable
private fun MemberTransactionRequiredField(
    label: String,
    content: @Composable () -> Unit,
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(sdp(16)),
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = label,
                color = Color(0xB3364153),
                fontSize = ssp(26),
            )
            Text(
                text = "*",
                color = Color(0xFFFB2C36),
                fontSize = ssp(26),
            )
        }
        content()
    }
}

/**
 * Every text in the preview state has a resource id, so those resources are rendered instead of
 * the plain strings. The reason list still comes from ShopInfoManager's cache, not from
 * reasonOptions.
 */
@Preview(name = "Member Transaction Revoke Dialog")
@Composable
private fun MemberTransactionRevokeDialogPreview() {
    OrderSystemTheme {
        MemberTransactionRevokeDialog(
            uiState = MemberTransactionRevokeDialogUiState(
                title = "",
                titleResId = R.string.pos_withdraw_operation,
                warningText = "",
                warningTextResId = R.string.pos_doing_video_main_watermark,
                refundAmountText = "最低 ¥0.00",
                refundMethodText = "原路退款",
                refundMethodTextResId = R.string.pos_to_refund_the_original_booking,
                customReasonPlaceholder = "必填",
                customReasonPlaceholderResId = R.string.common_field_required,
                submitButtonText = "确认退储",
                submitButtonTextResId = R.string.pos_top_up_confirm_refund,
                deductGiftAmountText = "7.80",
                reasonOptions = emptyList(),
                confirmTitle = "",
                confirmMessage = "",
                confirmButtonText = "",
            ),
            onDismiss = {},
            onContinueRefund = {},
        )
    }
}
