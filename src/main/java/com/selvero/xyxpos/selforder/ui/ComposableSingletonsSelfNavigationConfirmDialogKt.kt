/*
 * Holds one preview composable that shows the navigation confirm dialog with fixed title, message
 * and button texts and an autoQuitSeconds of 10.
 */
package com.selvero.xyxpos.selforder.ui

import androidx.compose.runtime.Composable
import com.selvero.xyxpos.selforder.bean.SelfNavigationConfirmUiState

object `ComposableSingletonsSelfNavigationConfirmDialogKt` {
    internal val navigationConfirmDialogPreview: @Composable () -> Unit = @Composable {
        // onQuit and onContinue are both empty, so neither button does anything here.
        SelfNavigationConfirmDialog(
            uiState = SelfNavigationConfirmUiState(
                title = "美味正在等待你的选择",
                message = "为了不错过您精心挑选的美食，请点击继续点餐。",
                quitText = "退出",
                continueText = "继续点餐",
                autoQuitSeconds = 10,
            ),
            onQuit = { }, 
            onContinue = { },
        )
    }
}
