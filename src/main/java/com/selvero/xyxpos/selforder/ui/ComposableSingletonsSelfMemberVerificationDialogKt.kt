package com.selvero.xyxpos.selforder.ui

import androidx.compose.runtime.Composable
import com.selvero.xyxpos.selforder.bean.SelfMemberVerificationUiState

object `ComposableSingletons$SelfMemberVerificationDialogKt` {
    internal val `lambda$749224886`: @Composable () -> Unit = @Composable {
        // Sample state with resendSeconds fixed at 42. Every callback is a no-op, so a typed code,
        // resend or confirm changes nothing here.
        SelfMemberVerificationDialog(
            uiState = SelfMemberVerificationUiState(
                pendingMemberId = 1001L,
                memberName = "Demo Member",
                email = "customer@example.com",
                channel = "email_code",
                resendSeconds = 42,
            ),
            onDismissRequest = { }, 
            onVerifyCodeChange = { _ -> }, 
            onResendClick = { }, 
            onConfirmClick = { }, 
            onRetryClick = { },
        )
    }
}
