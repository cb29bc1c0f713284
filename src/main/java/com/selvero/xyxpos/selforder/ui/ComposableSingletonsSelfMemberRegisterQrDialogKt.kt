package com.selvero.xyxpos.selforder.ui

import androidx.compose.runtime.Composable

object `ComposableSingletonsSelfMemberRegisterQrDialogKt` {
    internal val memberRegisterQrDialogPreview: @Composable () -> Unit = @Composable {
        // Renders the loaded state with no error; closing is a no-op.
        SelfMemberRegisterQrDialogContent(
            registerUrl = "https://example.com/member/home/10001",
            loading = false,
            errorMessage = null,
            onDismiss = { },
        )
    }
}
