/*
 * Data-class equality over all seven fields makes each device, binding generation and batch a
 * distinct retry-counting key.
 */
package com.selvero.xyxpos.ordersystem.realdata

import com.selvero.xyxpos.sync.model.SyncDeviceType

data class BackendPushRetryKey(
    val deviceId: Long,
    val shopId: Long,
    val bindingGeneration: Long,
    val deviceSn: String,
    val deviceType: SyncDeviceType,
    val host: Boolean,
    val batchNo: String
)
