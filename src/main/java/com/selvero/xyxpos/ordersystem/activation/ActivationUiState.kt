package com.selvero.xyxpos.ordersystem.activation

/**
 * 激活页面的状态。
 * @param mode 激活状态展示模式。
 * @param title 状态标题。
 * @param message 状态描述消息。
 * @param detail 状态详细信息。
 * @param canContinue 是否可继续操作。
 * @param checking 是否正在检查激活状态。
 */
data class ActivationUiState(
    val mode: ActivationUiMode = ActivationUiMode.CHECKING,
    val title: String = "",
    val message: String = "",
    val detail: String? = null,
    val canContinue: Boolean = false,
    val checking: Boolean = true,
    val syncState: ActivationRealDataSyncUiState? = null,
    val importState: ActivationImportState? = null,
    val canSkipSync: Boolean = false,
    val syncActionRunning: Boolean = false,
)
