/*
 * Holds a shop's acknowledged event ids together with the database and scope token they belong to.
 */
package com.selvero.xyxpos.core.data.sync

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

/**
 * 只能由后端确认链路在收到完整成功响应后原子创建，不能伪装成“Room 已投递”回执。
 */
class SyncBackendAcknowledgementBatch internal constructor(
    internal val database: CoreRoomDatabase,
    internal val expectedShopToken: ShopDataScopeToken,
    val shopId: Long,
    eventIds: Collection<String>,
) {
    /**
     * Drops duplicates and keeps first-seen order, so a, b, a becomes a, b.
     */
    internal val eventIds: List<String> = eventIds.distinct()

    init {
        require(shopId > 0 && shopId == expectedShopToken.shopId &&
            this.eventIds.all { it.isNotBlank() }
        )
    }
}
