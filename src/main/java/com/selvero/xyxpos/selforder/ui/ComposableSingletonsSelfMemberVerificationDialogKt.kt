/*
 * Holds one preview composable that shows the member verification dialog for a fixed member, with
 * mode "email_code" and countdownSeconds set to 42.
 */
package com.selvero.xyxpos.selforder.ui

import androidx.compose.runtime.Composable
import com.selvero.xyxpos.selforder.bean.SelfMemberVerificationUiState

object `ComposableSingletonsSelfMemberVerificationDialogKt` {
    internal val memberVerificationDialogPreview: @Composable () -> Unit = @Composable {
        // Every callback is empty, and onInputChange drops its one argument, so nothing typed or
        // tapped changes the preview.
        SelfMemberVerificationDialog(
            state = SelfMemberVerificationUiState(
                memberId = 1001L,
                memberName = "Demo Member",
                memberEmail = "customer@example.com",
                mode = "email_code",
                countdownSeconds = 42,
            ),
            onDismiss = { }, 
            onInputChange = { _ -> }, 
            onSendCode = { }, 
            onConfirm = { }, 
        )
    }
}
