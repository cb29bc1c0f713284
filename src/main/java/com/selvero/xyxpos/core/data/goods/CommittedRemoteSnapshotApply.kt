/*
 * Hands one batch of remote snapshot items to GoodsInventoryManager.applyRemoteSnapshotTarget and
 * returns the inventory entities it produces. It passes the database, schema version, write
 * authority and source validator through unchanged, and the import token becomes the snapshot shop
 * token.
 */
package com.selvero.xyxpos.core.data.goods

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

/**
 * 将远端快照批次交给 GoodsInventoryManager 应用，并返回结果库存实体。
 */
internal class CommittedRemoteSnapshotApply(
    private val database: CoreRoomDatabase,
    private val batch: List<GoodsInventoryChangedItem>,
    private val schemaVersion: Int,
    private val transactionFenceAuthority: GoodsInventoryWriteAuthority,
    private val importShopToken: ShopDataScopeToken,
    private val validateSource: () -> Unit
) {
    suspend fun invoke(): List<GoodsInventoryEntity> {
        return GoodsInventoryManager.applyRemoteSnapshotTarget(
            database = database,
            items = batch,
            schemaVersion = schemaVersion,
            transactionFenceAuthority = transactionFenceAuthority,
            snapshotShopToken = importShopToken,
            validateSource = validateSource
        )
    }
}
