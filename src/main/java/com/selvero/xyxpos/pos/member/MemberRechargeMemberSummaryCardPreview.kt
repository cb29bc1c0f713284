/*
 * Previews the member summary card used during recharge, filled with a fixed sample name, phone
 * and member code.
 */
package com.selvero.xyxpos.pos.member

import androidx.compose.runtime.Composable
import androidx.compose.ui.tooling.preview.Preview

/**
 * 预览：会员信息卡片（充值用）
 */
@Preview(name = "充值 · 会员信息卡片")
@Composable
private fun MemberRechargeMemberSummaryCardPreview() {
    MemberRechargeMemberSummaryCard(
        memberName = "王小华",
        phone = "13800000000",
        memberCode = "0001-2507-0003-000"
    )
}
