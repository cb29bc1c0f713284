package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.shop.ShopTableClearSettingsSnapshot
import com.selvero.xyxpos.sync.message.BusinessMessage
import com.selvero.xyxpos.sync.model.SyncDeviceType

/**
 * Only includeMemberBalanceInHandover changes, and every other saved setting is copied unchanged. The
 * snapshot returned is the one save produced.
 */
internal suspend fun persistShiftSettingsFromOrigin(
    origin: ShopSettingsOrigin,
    message: BusinessMessage,
    enabled: Boolean
): ShopTableClearSettingsSnapshot {
    // Only a known POS peer may be the source of these settings.
    val posPeer = origin.request.manager.knownPeers.find {
        it.profile.sn == message.sourceSn && it.profile.deviceType == SyncDeviceType.POS
    }
    // The sender must match a known peer by serial and be of type POS. Otherwise this throws and
    // nothing is saved.
    check(posPeer != null) { "会员交班设置来源不是已注册 POS" }

    return TableClearSettingsSync.save(
        requireNotNull(OrderSyncTaskService.applicationContext),
        origin
    ) { settings ->
        settings.copy(includeMemberBalanceInHandover = enabled)
    }
}
