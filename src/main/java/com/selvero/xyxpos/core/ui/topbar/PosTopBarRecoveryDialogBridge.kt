/*
 * Holds one dialog composable for the whole process. Each register call replaces the last one, and
 * Content draws it with the dismiss callback.
 */
package com.selvero.xyxpos.core.ui.topbar

import androidx.compose.runtime.Composable

/**
 * 通用顶部条恢复弹窗的注册入口；未注册内容时不渲染任何内容。
 */
object PosTopBarRecoveryDialogBridge {
    private var dialogContent: (@Composable (onDismiss: () -> Unit) -> Unit)? = null

    fun register(content: @Composable (onDismiss: () -> Unit) -> Unit) {
        dialogContent = content
    }

    @Composable
    fun Content(onDismiss: () -> Unit) {
        dialogContent?.invoke(onDismiss)
    }
}
