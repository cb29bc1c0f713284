package com.selvero.xyxpos.ordersystem.activation

import com.selvero.xyxpos.ordersystem.realdata.MasterDataRefreshOrigin
import com.selvero.xyxpos.sync.model.SyncDeviceType

/**
 * 激活同步页面的当前会话快照。
 */
internal data class ActivationSyncPageSession(
    val deviceType: SyncDeviceType,
    val origin: MasterDataRefreshOrigin,
    val canSkip: Boolean,
)
