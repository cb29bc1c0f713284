/*
 * Renders the member-payment dialog as a two-phase flow driven entirely by
 * SelfMemberPaymentUiState and holds no state of its own. While memberId is null it shows the
 * scanner visual and the primary button runs a member query. Once memberId is set it shows the
 * member summary and the same button confirms payment. Every user action goes out through the
 * callbacks. The loading and paying flags disable the input and actions, so a query or deduction
 * already in progress cannot be started again.
 */
package com.selvero.xyxpos.selforder.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource

import com.selvero.xyxpos.core.R
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.theme.OrderSystemTheme
import com.selvero.xyxpos.core.util.CoreMoneyFormatter
import com.selvero.xyxpos.selforder.bean.SelfMemberPaymentUiState

import java.math.BigDecimal

@Composable
fun SelfMemberPaymentDialog(
    uiState: SelfMemberPaymentUiState,
    onInputChange: (String) -> Unit,
    onQueryMember: () -> Unit,
    onRegisterMember: () -> Unit,
    onConfirmPay: () -> Unit,
    onDismiss: () -> Unit,
    onInputSubmit: () -> Unit = onQueryMember
) {
    // When amountText is blank, the due amount is shown as zero formatted by CoreMoneyFormatter,
    // so the description never shows an empty amount.
    SelfMemberLookupDialogFrame(
        title = stringResource(R.string.core_common_member_payment),
        description = stringResource(
            com.selvero.xyxpos.corebase.R.string.core_dynamic_amount_due_format,
            uiState.amountText.ifBlank { CoreMoneyFormatter.format(BigDecimal.ZERO) }
        ),
        onDismiss = onDismiss
    ) {
        // The text field is locked during both a query and a deduction. onImeAction defaults to
        // onQueryMember, so pressing the keyboard action queries unless the caller passes its own
        // onInputSubmit.
        SelfMemberLookupTextField(
            value = uiState.memberInput,
            onValueChange = onInputChange,
            enabled = !uiState.loading && !uiState.paying,
            onImeAction = onInputSubmit,
            modifier = Modifier.padding(top = 12.sdp())
        )

        // A non-null memberId is what moves the dialog from the lookup phase to the confirm phase.
        if (uiState.memberId == null) {
            SelfMemberScannerVisual(
                modifier = Modifier
                    .weight(1f)
                    .padding(vertical = 18.sdp())
            )
        } else {
            Spacer(Modifier.height(22.sdp()))
            // Any blank member number, phone or balance is shown as "--" rather than an empty
            // label.
            SelfMemberLookupSummary(
                name = uiState.memberName,
                details = listOf(
                    stringResource(
                        R.string.print_member_no_format,
                        uiState.memberNo.ifBlank { "--" }
                    ),
                    stringResource(
                        R.string.print_phone_format,
                        uiState.memberMobile.ifBlank { "--" }
                    ),
                    stringResource(
                        com.selvero.xyxpos.selforder.R.string.self_account_balance_format,
                        uiState.balanceText.ifBlank { "--" }
                    )
                )
            )
            // This spacer takes up the remaining height, just as the weighted scanner visual does
            // in the other branch, so the error and buttons stay at the bottom.
            Spacer(Modifier.weight(1f))
        }

        // A message made only of whitespace counts as no error and is not shown.
        uiState.errorMessage?.takeIf { it.isNotBlank() }?.let { message ->
            Text(
                text = message,
                color = Color(0xFFD43D2C),
                fontSize = 12.ssp(),
                modifier = Modifier.padding(horizontal = 13.sdp(), vertical = 8.sdp())
            )
        }

        // Branch order sets the label. A deduction in progress outranks a found member, and a
        // found member outranks loading. For example, paying=true with memberId=5 shows the
        // deduction-in-progress text. Enabled state and click target both switch on memberId,
        // using canQuery and onQueryMember before a member is found, and canPay and onConfirmPay
        // after.
        SelfMemberLookupPrimaryButton(
            text = when {
                uiState.paying -> stringResource(com.selvero.xyxpos.selforder.R.string.self_deduction_in_progress)
                uiState.memberId != null -> stringResource(R.string.core_common_confirm)
                uiState.loading -> stringResource(com.selvero.xyxpos.selforder.R.string.self_inquiring)
                else -> stringResource(com.selvero.xyxpos.selforder.R.string.self_query_members)
            },
            enabled = if (uiState.memberId == null) uiState.canQuery else uiState.canPay,
            onClick = if (uiState.memberId == null) onQueryMember else onConfirmPay
        )

        // Joining is blocked during a query or payment. Changing method is blocked only while
        // paying, and it calls onDismiss, so the user can still leave during a query.
        SelfMemberLookupBottomActions(
            actions = listOf(
                SelfMemberLookupAction(
                    text = stringResource(com.selvero.xyxpos.selforder.R.string.self_join),
                    enabled = !uiState.loading && !uiState.paying,
                    onClick = onRegisterMember
                ),
                SelfMemberLookupAction(
                    text = stringResource(com.selvero.xyxpos.selforder.R.string.self_change_method),
                    enabled = !uiState.paying,
                    onClick = onDismiss
                )
            )
        )
    }
}

@Composable
private fun SelfMemberPaymentDialogPreview() {
    OrderSystemTheme(designWidthDp = 430f) {
    }
}
