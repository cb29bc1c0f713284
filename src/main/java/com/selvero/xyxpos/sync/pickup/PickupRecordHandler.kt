/*
 * Applies a replicated pickup record to this shop's key-value store. Before any write, the
 * sender's coordinator authority under the message fence is checked, the key is limited to this
 * shop's fact, screens or rules entries, and fact values are validated. Inside one shop-scoped
 * transaction a per-command receipt is stored, and the record is written with its envelope only
 * when it is newer than the last envelope accepted for that key.
 */
package com.selvero.xyxpos.sync.pickup

import com.alibaba.fastjson.JSON
import com.selvero.xyxpos.core.data.db.CoreKeyValueEntity
import com.selvero.xyxpos.core.data.db.ShopScopedDatabaseTransaction
import com.selvero.xyxpos.core.pickup.PickupJson
import com.selvero.xyxpos.core.pickup.PickupStore
import com.selvero.xyxpos.sync.diningqueue.DiningQueueSync
import com.selvero.xyxpos.sync.message.BusinessMessage
import com.selvero.xyxpos.sync.message.BusinessMessageHandler

internal object PickupRecordHandler : BusinessMessageHandler {
    override suspend fun handle(message: BusinessMessage) {
        val manager = requireNotNull(message.receivedSyncManager)
        val shop = requireNotNull(message.receivedShopScopeToken)
        val database = requireNotNull(message.receivedDatabase)
        val body = JSON.parseObject(message.body)!!
        val fence = PickupSync.fence(body)
        // Rejects the message early when the sender lacks coordinator authority under this fence.
        manager.requireValidatedRoleCoordinatorAuthority(fence, message.sourceSn)
        val key = body.getString("key")!!
        require(
            key.startsWith("pickup_fact:${shop.shopId}:") ||
                key == PickupStore.screensKey(shop.shopId) ||
                key == PickupStore.rulesKey(shop.shopId)
        )
        // Only fact keys yield a parsed fact; screens and rules values are stored as raw text.
        val fact = key.takeIf { it.startsWith("pickup_fact:") }?.let {
            PickupJson.fact(body.getString("value")).also { parsed ->
                require(
                    parsed.shopId == shop.shopId &&
                        key == PickupStore.factKey(parsed.shopId, parsed.orderId) &&
                        parsed.orderId > 0L &&
                        parsed.commandId.isNotBlank() &&
                        parsed.lastAction != null &&
                        parsed.version > 0L
                )
            }
        }
        ShopScopedDatabaseTransaction.run(database, shop, {
            // Rechecked inside the transaction so the manager and the authority still hold when
            // the writes happen.
            check(PickupSync.managerProvider() === manager)
            manager.requireValidatedRoleCoordinatorAuthority(fence, message.sourceSn)
        }) {
            // Screen assignments already applied through DiningQueueSync for this fence win, so
            // this record is dropped.
            if (key == PickupStore.screensKey(shop.shopId) &&
                DiningQueueSync.hasAppliedScreenAssignments(database, fence)
            ) {
                return@run
            }
            // Stores the whole last accepted envelope for the key, which the sequence comparison
            // below reads.
            val receivedKey = "pickup_received:${shop.shopId}:$key"
            val dao = database.coreKeyValueDao()
            fact?.let {
                // The receipt is written before the sequence check, so a stale record still stores
                // its command receipt.
                val receiptKey = "pickup_receipt:${shop.shopId}:${it.orderId}:${it.commandId}"
                val stored = dao.getByKey(receiptKey)
                // A receipt already stored for this command must carry the same fact
                if (stored != null) {
                    require(PickupJson.fact(stored.value) == it)
                }
                dao.insertOrReplace(
                    CoreKeyValueEntity(
                        key = receiptKey,
                        value = body.getString("value")
                    )
                )
            }
            val old = dao.getByKey(receivedKey)?.value?.let(JSON::parseObject)
            // Writes when nothing was accepted yet, the fence changed, or the sequence is strictly
            // higher: with 5 stored under the same fence, 5 is ignored and 6 is applied; a missing
            // sequence reads as 0.
            if (old == null || PickupSync.fence(old) != fence || old.getLongValue("sequence") < body.getLongValue("sequence")) {
                dao.insertOrReplace(
                    CoreKeyValueEntity(
                        key = key,
                        value = body.getString("value")
                    )
                )
                dao.insertOrReplace(
                    CoreKeyValueEntity(
                        key = receivedKey,
                        value = body.toJSONString()
                    )
                )
            }
        }
    }
}
