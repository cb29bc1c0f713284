/*
 * Replays the notices for an order mutation whose publication row is still stored. It decodes the
 * row, checks that it belongs to the token's shop and key, and loads the matching receipt. It then
 * publishes the notices, deletes the row and drops the in-memory recovery entry. The validate
 * callback runs between these stages, so a stale scope stops the work before the next side effect.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.db.CoreKeyValueDao
import com.selvero.xyxpos.core.data.db.CoreKeyValueEntity
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.db.ShopScopedDatabaseTransaction
import com.selvero.xyxpos.core.data.order.OrderMutationPublicationStore
import com.selvero.xyxpos.core.data.order.OrderMutationReceiptStore
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

internal suspend fun publishCommittedMutationNotices(
    row: CoreKeyValueEntity,
    token: ShopDataScopeToken,
    key: String,
    database: CoreRoomDatabase,
    validate: () -> Unit,
    source: CommittedMutationPublicationSource,
    recoveryKey: Pair<CommittedMutationPublicationKey, Any>,
    recovery: RoleDataConvergenceRecovery,
    dao: CoreKeyValueDao,
) {
    val (encoded, mapFromShopId, mapLinkWarning) = OrderMutationPublicationStore.read(row.value)
    val envelope = OrderMutationCodec.decode(encoded)
    // The key is rebuilt from the decoded shop, order, source serial and command ids. A row stored
    // under any other key fails here with IllegalArgumentException.
    require(
        envelope.shopId == token.shopId &&
            key == OrderMutationPublicationStore.key(
                token.shopId,
                envelope.request.orderId,
                envelope.sourceSn,
                envelope.commandId
            )
    )
    val receipt = OrderMutationReceiptStore.load(
        database,
        token,
        token.shopId,
        envelope.request.orderId,
        envelope.sourceSn,
        envelope.commandId,
        envelope.requestFingerprint,
        envelope.request.type
    ) ?: throw IllegalArgumentException("附属通知缺少同事务正式收据 key=$key")
    validate()
    OrderSyncTaskService.publishCommittedOrderMutationNotices(
        source,
        envelope,
        receipt,
        mapFromShopId,
        mapLinkWarning
    )
    validate()
    // The delete matches both key and value, so a row rewritten since it was read is kept.
    ShopScopedDatabaseTransaction.run(database, token, validate) {
        dao.deleteByKeyAndValue(row.key, row.value)
    }
    OrderSyncTaskService.mutationPublicationRecoveries.remove(
        recoveryKey,
        recovery
    )
}
