package com.selvero.xyxpos.pos.member

import androidx.compose.runtime.Composable
import androidx.compose.ui.tooling.preview.Preview

/**
 * 预览：充值弹窗标题栏
 */
@Preview(name = "新增充值 · 收银")
@Composable
private fun MemberRechargeDialogPreview() {

    // Only the header is rendered, not loading.
    MemberRechargeHeader(
        onBack = { },
        loading = false
    )
}
