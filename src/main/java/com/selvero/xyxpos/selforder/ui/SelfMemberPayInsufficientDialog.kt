/*
 * Shows the dialog a member sees when their balance cannot cover the order amount. It is built
 * inside SelfMemberPayDialogFrame with a tip, a detail panel and one action button. The panel
 * lists the name, the masked member number, the masked mobile and the balance, with dividers
 * between the rows. Both the frame's own dismissal and the button call onDismiss, so closing the
 * dialog is the only outcome it offers.
 */
package com.selvero.xyxpos.selforder.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import com.selvero.xyxpos.core.ui.theme.OrderSystemTheme
import com.selvero.xyxpos.core.util.CoreMoneyFormatter
import com.selvero.xyxpos.selforder.R
import com.selvero.xyxpos.selforder.bean.SelfMemberPayInsufficientUiState
import java.math.BigDecimal
import com.selvero.xyxpos.core.R as CoreR

@Composable
fun SelfMemberPayInsufficientDialog(
    uiState: SelfMemberPayInsufficientUiState,
    onDismiss: () -> Unit,
) {
    // A blank or whitespace-only amount is replaced by the formatter's rendering of zero, so the
    // frame never shows an empty amount.
    val fallbackAmount = uiState.amountText.ifBlank { CoreMoneyFormatter.format(BigDecimal.ZERO, true) }

    SelfMemberPayDialogFrame(
        memberName = uiState.memberName,
        amountText = fallbackAmount,
        onDismiss = onDismiss,
    ) {
        SelfMemberPayInsufficientTip()
        SelfMemberPayDetailPanel {
            SelfMemberPayDetailRow(
                label = stringResource(R.string.self_member_name),
                value = uiState.memberName.ifBlank { "--" },
            )
            SelfMemberPayDetailDivider()
            SelfMemberPayDetailRow(
                label = stringResource(R.string.self_member_number),
                value = maskSelfMemberNumber(uiState.memberNo),
            )
            SelfMemberPayDetailDivider()
            SelfMemberPayDetailRow(
                label = stringResource(CoreR.string.core_customer_display_phone),
                value = maskSelfMemberMobile(uiState.memberMobile),
            )
            SelfMemberPayDetailDivider()
            // The balance text is passed as given, with no blank fallback, and the member id goes
            // in as the row's syncKey.
            SelfMemberPayBalanceRow(
                balanceText = uiState.balanceText,
                syncKey = uiState.memberId,
            )
        }
        // The change-payment button reuses onDismiss, so picking another payment method simply
        // closes this dialog.
        SelfMemberPayActionButton(
            text = stringResource(R.string.self_change_payment),
            false,
            onClick = onDismiss,
        )
    }
}

/**
 * Renders the dialog at a 430dp design width with sample member data and a no-op dismiss.
 */
@Preview(showBackground = true)
@Composable
private fun SelfMemberPayInsufficientDialogPreview() {
    OrderSystemTheme(designWidthDp = 430f) {
        SelfMemberPayInsufficientDialog(
            uiState = SelfMemberPayInsufficientUiState(
                memberName = "示例会员",
                memberNo = "089901",
                memberMobile = "13900000000",
                memberId = 897865,
                balanceText = "24.68",
                amountText = "￥12.30",
            ),
            onDismiss = {},
        )
    }
}
