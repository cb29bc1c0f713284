package com.selvero.xyxpos.setting.bean.payment

// 支付终端信息对话框读取的展示状态。
data class PaymentTerminalInfoDialogUiState(
    val title: String,
    val terminalName: String,
    val statusText: String,
    val description: String,
    val requirementLines: List<String>
)
