package com.selvero.xyxpos.sync.core

import com.selvero.xyxpos.sync.model.SyncDeviceProfile

/**
 * 设备画像缺失，或门店、协议版本、HMAC 密钥编号与当前运行时不一致时，需要刷新业务安全运行时。
 */
fun needsBusinessSecurityRuntimeRefresh(
    profile: SyncDeviceProfile?,
    shopId: Long,
    protocolVersion: Int,
    keyId: String
): Boolean = profile == null ||
    profile.shopId != shopId ||
    profile.businessProtocolVersion != protocolVersion ||
    profile.businessHmacKeyId != keyId
