/*
 * Describes one device as its same-shop peers see it: its serial, shop, host role, device type,
 * kitchen-display duties, capabilities and business protocol and key identifiers, and its
 * environment. Most fields have defaults, and environment defaults to CoreSyncEnvironment.current.
 */
package com.selvero.xyxpos.sync.model

import com.alibaba.fastjson.annotation.JSONField
import com.selvero.xyxpos.core.data.sync.CoreSyncEnvironment
import com.selvero.xyxpos.core.kds.KdsWorkResponsibility

/**
 * isHost is nullable, and its getter is serialized under the JSON key isHost. The helpers treat a
 * null role as unable to receive business messages.
 */
data class SyncDeviceProfile(
    val sn: String,
    val shopId: Long,
    val displayName: String,
    @get:JSONField(name = "isHost")
    val isHost: Boolean?,
    val deviceType: SyncDeviceType = SyncDeviceType.SUB_DEVICE,
    val kdsWorkResponsibilities: Set<KdsWorkResponsibility> = emptySet(),
    val kdsBoundStallIds: Set<Long> = emptySet(),
    val capabilities: Set<SyncDeviceCapability> = emptySet(),
    val masterSinceMillis: Long = 0L,
    val businessReady: Boolean = true,
    val businessProtocolVersion: Int = 0,
    val masterDataVersion: Long = 0L,
    val businessHmacKeyId: String = "",
    val appVersion: String = "",
    val environment: String = CoreSyncEnvironment.current,
)
