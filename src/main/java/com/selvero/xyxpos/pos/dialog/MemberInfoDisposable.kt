/*
 * Compose disposable that, when its effect leaves composition, asks CustomerDisplayManager to
 * clear member info for the owner token it holds.
 */
package com.selvero.xyxpos.pos.dialog

import androidx.compose.runtime.DisposableEffectResult

import com.selvero.xyxpos.core.customerdisplay.CustomerDisplayManager

/**
 * 释放时清除顾客屏上由该令牌展示的会员信息。
 */
internal class MemberInfoDisposable(
    private val customerDisplayOwnerToken: Long
) : DisposableEffectResult {
    override fun dispose() {
        CustomerDisplayManager.clearMemberInfoIfVisible(customerDisplayOwnerToken)
    }
}
