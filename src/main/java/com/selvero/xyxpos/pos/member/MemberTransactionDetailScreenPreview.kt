package com.selvero.xyxpos.pos.member

import androidx.compose.runtime.Composable
import androidx.compose.ui.tooling.preview.Preview

/**
 * 预览：交易详情页
 */
@Preview(name = "交易详情页")
@Composable
private fun MemberTransactionDetailScreenPreview() {
    // No remote load runs, so this preview shows the supplied records as loaded.
    MemberTransactionDetailScreen(
        uiState = getPreviewMemberTransactionUiState(),
        loadRemote = false
    )
}
