/*
 * Suspends until the next frame is produced, and only then reports that the password dialog may be
 * preloaded.
 */
package com.selvero.xyxpos.login

import androidx.compose.runtime.withFrameNanos

/**
 * 作用：等待一帧渲染完成后标记密码弹窗可预热状态。
 * 输入：密码弹窗预热状态写入回调。
 * 输出：无直接返回值。
 * 主要逻辑：等待下一帧后写入预热就绪状态。
 */
internal suspend fun markPasswordDialogPreloadReady(setPasswordDialogPreloadReady: (Boolean) -> Unit) {
    withFrameNanos { }
    setPasswordDialogPreloadReady(true)
}
