package com.selvero.xyxpos.pos.member

import androidx.compose.runtime.Composable
import androidx.compose.ui.tooling.preview.Preview
import com.selvero.xyxpos.pos.bean.member.MemberRechargeSuccessUiState

/**
 * 预览：充值成功弹窗
 */
@Preview(name = "充值成功弹窗")
@Composable
private fun MemberRechargeSuccessDialogPreview() {
    // Amounts are plain strings, so recharge "100" and gift "10" are shown as given sample
    // values.
    val successState = MemberRechargeSuccessUiState(
        memberName = "王小华",
        memberCode = "0001-2507-0003-000",
        actualAmountText = "100",
        giftAmountText = "10"
    )
    MemberRechargeSuccessDialog(
        uiState = successState,
        onConfirm = { }
    )
}
