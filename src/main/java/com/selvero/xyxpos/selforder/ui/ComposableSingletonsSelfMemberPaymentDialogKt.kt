/*
 * Holds one preview composable that shows the member payment dialog with a fixed state whose
 * member, balance and amount fields are all filled in.
 */
package com.selvero.xyxpos.selforder.ui

import androidx.compose.runtime.Composable
import com.selvero.xyxpos.selforder.bean.SelfMemberPaymentUiState

object `ComposableSingletonsSelfMemberPaymentDialogKt` {
    internal val memberPaymentDialogPreview: @Composable () -> Unit = @Composable {
        // All five callbacks are empty, so typing or pressing any button leaves the preview
        // unchanged.
        SelfMemberPaymentDialog(
            uiState = SelfMemberPaymentUiState(
                memberInput = "13800000000",
                memberName = "Demo Member",
                memberId = 1001L,
                memberNo = "M1001",
                memberMobile = "13800000000",
                balanceText = "$ 88.00",
                amountText = "$ 12.40",
            ),
            onInputChange = { _ -> }, 
            onQueryMember = { }, 
            onRegisterMember = { }, 
            onConfirmPay = { }, 
            onDismiss = { },
        )
    }
}
