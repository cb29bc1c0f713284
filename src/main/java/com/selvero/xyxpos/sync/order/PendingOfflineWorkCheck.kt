/*
 * Returns true when the former database's key-value store holds any entry under the shop's offline
 * business request prefix or its inventory dirty outbox prefix. The second lookup runs only when
 * the first finds nothing.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.goods.GoodsInventoryDirtyOutboxPolicy
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

internal class PendingOfflineWorkCheck(private val formerDatabase: CoreRoomDatabase, private val token: ShopDataScopeToken) {
    operator fun invoke(): Boolean = formerDatabase.coreKeyValueDao()
        .getByKeyPrefix("offline_business_request:${token.shopId}:").isNotEmpty() ||
        formerDatabase.coreKeyValueDao().getByKeyPrefix(GoodsInventoryDirtyOutboxPolicy.keyPrefix(token.shopId)).isNotEmpty()
}
