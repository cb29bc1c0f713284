package com.selvero.xyxpos.selforder.ui

import androidx.compose.runtime.Composable

object `ComposableSingletons$SelfMemberRegisterQrDialogKt` {
    internal val `lambda$464281572`: @Composable () -> Unit = @Composable {
        // Renders with open = false and no xyxProperties; closing is a no-op.
        SelfMemberRegisterQrDialogContent(
            registerUrl = "https://example.com/member/home/10001",
            open = false,
            xyxProperties = null,
            onCloseClick = { },
        )
    }
}
