/*
 * Shows the member payment confirmation dialog. The frame carries the member name and amount, and
 * a detail panel lists name, number, mobile and balance, with a divider between each pair of rows.
 * A single confirm button calls onConfirm. Every value comes from SelfMemberPayConfirmUiState, and
 * the composable keeps no state.
 */
package com.selvero.xyxpos.selforder.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview
import com.selvero.xyxpos.core.R as CoreR
import com.selvero.xyxpos.core.ui.theme.OrderSystemTheme
import com.selvero.xyxpos.core.util.CoreMoneyFormatter
import com.selvero.xyxpos.selforder.R
import com.selvero.xyxpos.selforder.bean.SelfMemberPayConfirmUiState
import java.math.BigDecimal

/**
 * 主功能：展示自助端会员确认支付弹窗。
 *
 * @param uiState 会员确认支付状态
 * @param onConfirm 确认支付回调
 * @param onDismiss 关闭回调
 */
@Composable
fun SelfMemberPayConfirmDialog(
    uiState: SelfMemberPayConfirmUiState,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit
) {
    SelfMemberPayDialogFrame(
        memberName = uiState.memberName,
        amountText = uiState.amountText.ifBlank { CoreMoneyFormatter.format(BigDecimal.ZERO, true) },
        onDismiss = onDismiss
    ) {
        SelfMemberPayDetailPanel {
            SelfMemberPayDetailRow(
                label = stringResource(R.string.self_member_name),
                value = uiState.memberName.ifBlank { "--" }
            )
            SelfMemberPayDetailDivider()
            SelfMemberPayDetailRow(
                label = stringResource(R.string.self_member_number),
                value = maskSelfMemberNumber(uiState.memberNo)
            )
            SelfMemberPayDetailDivider()
            SelfMemberPayDetailRow(
                label = stringResource(CoreR.string.core_customer_display_phone),
                value = maskSelfMemberMobile(uiState.memberMobile)
            )
            SelfMemberPayDetailDivider()
            // Unlike the other rows, balanceText is passed as is, with no blank fallback, and
            // memberId goes in as syncKey.
            SelfMemberPayBalanceRow(
                balanceText = uiState.balanceText,
                syncKey = uiState.memberId
            )
        }
        // This is the dialog's only action button; closing the dialog goes only through the
        // frame's onDismiss.
        SelfMemberPayActionButton(
            text = stringResource(R.string.self_confirm_payment),
            selected = true,
            onClick = onConfirm
        )
    }
}

@Preview(showBackground = true, backgroundColor = 0xFF0B0B0C, widthDp = 430)
@Composable
private fun SelfMemberPayConfirmDialogPreview() {
    OrderSystemTheme(430f) {
        SelfMemberPayConfirmDialog(
            uiState = SelfMemberPayConfirmUiState(
                memberId = 1L,
                memberName = "Demo Member",
                memberNo = "10000001",
                memberMobile = "13800000000",
                balanceText = "$25.00",
                amountText = "$134.00"
            ),
            onConfirm = {},
            onDismiss = {}
        )
    }
}
