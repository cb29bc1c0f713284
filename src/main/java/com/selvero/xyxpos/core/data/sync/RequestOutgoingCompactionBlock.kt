/*
 * Hands a compaction request for outgoing sync records to SyncEventLedger for the given shop
 * token.
 */
package com.selvero.xyxpos.core.data.sync

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

internal suspend fun CoreRoomDatabase.requestOutgoingCompactionBlock(token: ShopDataScopeToken) {
    SyncEventLedger.compactOutgoing(this, token)
}
