/*
 * Handles a target whose report succeeded. It first dispatches the inventory snapshot over LAN.
 * Only when that returns a receipt does it capture the backend acknowledgement batch keyed by the
 * receipt's businessKey.
 */
package com.selvero.xyxpos.core.data.goods

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.sync.SyncBackendAcknowledgementBatch
import com.selvero.xyxpos.core.data.sync.SyncEventLedger
import com.selvero.xyxpos.core.log.CoreLogger

/**
 * Returns the receipt paired with the batch, or null when the LAN dispatch returns null. Both
 * calls take the shop id from expectedShopToken.
 */
internal suspend fun GoodsInventoryReportManager.goodsInventoryReportTargetSuccess(
    database: CoreRoomDatabase,
    trigger: String,
    expectedShopToken: ShopDataScopeToken,
    reportedEntities: List<GoodsInventoryEntity>,
    acknowledgementDatabase: CoreRoomDatabase,
): Pair<GoodsInventoryReportManager.InventoryLanOutboxReceipt, SyncBackendAcknowledgementBatch>? {
    // 先通过 LAN 入账库存快照；未入账时保留脏标记并返回 null。
    val receipt = dispatchInventoryChangedSnapshot(
        database,
        trigger,
        expectedShopToken.shopId,
        expectedShopToken,
        reportedEntities,
    ) ?: run {
        // The warning records the trigger, shop id and entities so that a null dispatch can be
        // traced to its pass.
        CoreLogger.w(
            "GoodsInv",
            "库存 LAN 未入账，保留脏标记继续 HTTP trigger=$trigger shopId=${expectedShopToken.shopId} entities=$reportedEntities",
        )
        return null
    }
    // The snapshot is dispatched through database, while the batch is read from
    // acknowledgementDatabase under the INVENTORY_CHANGED event type.
    val backend = SyncEventLedger.captureBackendAcknowledgementBatch(
        acknowledgementDatabase,
        expectedShopToken,
        expectedShopToken.shopId,
        receipt.businessKey,
        "INVENTORY_CHANGED",
    )
    return receipt to backend
}
