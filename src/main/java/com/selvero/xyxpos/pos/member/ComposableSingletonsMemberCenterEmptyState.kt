/*
 * Holds one composable lambda that draws MemberCenterEmptyState with a fixed prompt text.
 */
package com.selvero.xyxpos.pos.member

import androidx.compose.runtime.Composable

internal object ComposableSingletonsMemberCenterEmptyState {
    val emptyState: @Composable () -> Unit =
        @Composable {
            MemberCenterEmptyState(text = "通过输入会员信息或扫码查询")
        }
}
