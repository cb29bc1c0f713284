package com.selvero.xyxpos.sync

import com.selvero.xyxpos.sync.model.SyncAutoInitRequest
import com.selvero.xyxpos.sync.model.SyncDeviceProfile

/**
 * 把公开配网请求映射成局域网探测使用的轻量设备画像。
 */
internal fun SyncAutoInitRequest.toProbeProfile(): SyncDeviceProfile = SyncDeviceProfile(
    sn = sn,
    shopId = shopId,
    displayName = displayName,
    null,
    deviceType = deviceType,
    kdsWorkResponsibilities = kdsWorkResponsibilities,
    kdsBoundStallIds = kdsBoundStallIds,
    capabilities = capabilities,
    0L,
    businessProtocolVersion = businessProtocolVersion,
    masterDataVersion = masterDataVersion,
    businessHmacKeyId = businessHmacKeyId,
    appVersion = appVersion,
    environment = environment
)
