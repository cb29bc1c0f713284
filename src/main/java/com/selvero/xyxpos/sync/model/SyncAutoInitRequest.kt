package com.selvero.xyxpos.sync.model

import com.selvero.xyxpos.core.data.sync.CoreSyncEnvironment
import com.selvero.xyxpos.core.kds.KdsWorkResponsibility

// 自动初始化同步时传入的设备事实。
data class SyncAutoInitRequest(
    // 当前设备 SN。
    val sn: String,
    // 当前设备所属门店。
    val shopId: Long,
    // 当前设备显示名。
    val displayName: String,
    // 当前设备类型。
    val deviceType: SyncDeviceType,
    // 连接通道，当前只有局域网。
    val channelType: SyncChannelType,
    // 当前设备的寻址信息。
    val localLocation: SyncDeviceLocation,
    // KDS 出单设备在业务上的工作职责；不等同于 deviceType。
    val kdsWorkResponsibilities: Set<KdsWorkResponsibility> = emptySet(),
    // 出单设备绑定的档口 id。
    val kdsBoundStallIds: Set<Long> = emptySet(),
    val capabilities: Set<SyncDeviceCapability> = emptySet(),
    // 当前设备本地加载的业务协议版本。
    val businessProtocolVersion: Int = 0,
    // 当前设备本地主数据版本。
    val masterDataVersion: Long = 0L,
    // 业务 HMAC key id。
    val businessHmacKeyId: String = "",
    // 当前设备落盘的主机状态。
    val persistedMasterState: SyncMasterState? = null,
    val autoDiscoverPeers: Boolean = true,
    val appVersion: String = "",
    val environment: String = CoreSyncEnvironment.current,
)
