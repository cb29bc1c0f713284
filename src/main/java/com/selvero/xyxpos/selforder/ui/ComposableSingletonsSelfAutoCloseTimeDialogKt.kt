/*
 * Holds two shared composable lambdas for the auto-close time dialog. One is a preview that opens
 * the dialog at 60 seconds with no-op callbacks. The other is a text field decoration that centres
 * the seconds input and draws an accent underline at its bottom.
 */
package com.selvero.xyxpos.selforder.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.selvero.xyxpos.core.ui.adapt.sdp

/**
 * SelfAutoCloseTimeDialog.kt 内的 lambda 静态化。
 */
internal object ComposableSingletonsSelfAutoCloseTimeDialogKt {
    /**
     * Passes 60 as the starting seconds; onConfirm receives the chosen Int and discards it.
     */
    val autoCloseTimeDialogPreview: @Composable () -> Unit = {
        SelfAutoCloseTimeDialog(
            initialSeconds = 60,
            onConfirm = { _: Int -> },
            onDismiss = {},
        )
    }

    /** 设置输入框下划线装饰，延续既有自助设置强调色。 */
    val secondsInputUnderlineDecoration: @Composable (@Composable () -> Unit) -> Unit = { innerTextField ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Transparent),
            contentAlignment = Alignment.Center,
        ) {
            // The text field is drawn first, so the underline Box, drawn after it in the same Box,
            // sits on top of it at the bottom-centre edge.
            innerTextField()
            Box(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .width(sdp(80))
                    .height(sdp(2))
                    .background(SelfSettingAccentColor),
            )
        }
    }
}
