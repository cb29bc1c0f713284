package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.sync.core.DeviceControlRequestContext

/**
 * 绑定到请求上下文的 requireCurrent 校验回调。
 */
private fun orderSyncTaskServiceSendShopSyncCredentialsToPeerCredentials1(
    receiver: DeviceControlRequestContext,
): () -> Unit = {
    receiver.requireCurrent()
}
