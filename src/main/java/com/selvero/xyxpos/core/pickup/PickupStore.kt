/*
 * Stores per-shop pickup data as JSON rows in the core key-value table: one fact per order, a
 * screen list, a rules record and one receipt per command. Readers build their keys from the
 * token's shop id and call ShopDataScope.requireUnchanged around their reads. command either
 * replays a stored receipt or applies PickupPolicy.change, then writes the fact and its receipt
 * inside ShopScopedDatabaseTransaction.run.
 */
package com.selvero.xyxpos.core.pickup

import com.alibaba.fastjson.JSON
import com.selvero.xyxpos.core.data.db.CoreKeyValueEntity
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.db.ShopScopedDatabaseTransaction
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

object PickupStore {
    fun factKey(shop: Long, order: Long) = "pickup_fact:$shop:$order"
    fun screensKey(shop: Long) = "pickup_screens:$shop"
    fun rulesKey(shop: Long) = "pickup_rules:$shop"

    /**
     * Ids are looked up 800 keys at a time, so 2,000 ids take three lookups. A row whose decoded
     * shop, order or key does not match the request throws instead of being skipped.
     */
    fun facts(db: CoreRoomDatabase, token: ShopDataScopeToken, ids: List<Long>): Map<Long, PickupFact> {
        ShopDataScope.requireUnchanged(token)
        return ids.chunked(800).flatMap { db.coreKeyValueDao().getByKeys(it.map { id -> factKey(token.shopId, id) }) }
            .map { entity ->
                PickupJson.fact(entity.value).also {
                    require(it.shopId == token.shopId && it.orderId in ids &&
                        entity.key == factKey(it.shopId, it.orderId))
                }
            }.associateBy(PickupFact::orderId).also { ShopDataScope.requireUnchanged(token) }
    }
    /**
     * If there is no row, the result is an empty list and the scope check does not run.
     */
    fun screens(db: CoreRoomDatabase, token: ShopDataScopeToken): List<PickupScreenConfig> =
        db.coreKeyValueDao().getByKey(screensKey(token.shopId))?.value?.let(PickupJson::screens)
            ?.also { ShopDataScope.requireUnchanged(token) }.orEmpty()

    /**
     * Returns null when no rules row exists; a stored record whose deptId is another shop's
     * throws.
     */
    fun rules(db: CoreRoomDatabase, token: ShopDataScopeToken) =
        db.coreKeyValueDao().getByKey(rulesKey(token.shopId))?.value?.let(PickupJson::rules)?.also {
            require(it.deptId == token.shopId)
            ShopDataScope.requireUnchanged(token)
        }

    fun command(
        db: CoreRoomDatabase,
        token: ShopDataScopeToken,
        input: PickupCommand,
        sn: String,
        validate: () -> Unit,
        publish: (PickupFact) -> Unit,
    ): PickupFact {
        require(input.id.isNotBlank() && input.orderId > 0L)
        val receiptKey = "pickup_receipt:${token.shopId}:${input.orderId}:${input.id}"
        return ShopScopedDatabaseTransaction.run(db, token, validate) {
            val dao = db.coreKeyValueDao()
            // A repeated command id returns its stored fact with no write and no publish. Reusing
            // that id with another action or order throws.
            dao.getByKey(receiptKey)?.value?.let(PickupJson::fact)?.also {
                require(
                    it.commandId == input.id &&
                        it.lastAction == input.action &&
                        it.orderId == input.orderId &&
                        it.shopId == token.shopId,
                )
                return@run it
            }
            val order = requireNotNull(
                db.orderInfoDao().getByIdForShop(input.orderId, token.shopId),
            ) { "Required value was null." }
            val cancel = setOf("CANCEL", "RETURN", "REFUSE", "VOID")
            check(order.orderStatus !in cancel) { "PICKUP_ORDER_CLOSED" }
            val old = facts(db, token, listOf(input.orderId))[input.orderId]
                ?: PickupFact(token.shopId, input.orderId)
            val changed = PickupPolicy.change(old, input.action, System.currentTimeMillis())
            // If the policy changes nothing, the version still goes up, e.g. from 7 to 8, and
            // addExact throws on overflow.
            val next = changed.copy(
                version = if (changed == old) Math.addExact(old.version, 1L) else changed.version,
                operatorId = input.operatorId,
                operatorName = input.operatorName,
                sourceSn = sn,
                operatorSn = input.operatorSn,
                commandId = input.id,
                lastAction = input.action,
            )
            dao.insertOrReplace(
                CoreKeyValueEntity(factKey(token.shopId, input.orderId), JSON.toJSONString(next)),
            )
            dao.insertOrReplace(
                CoreKeyValueEntity(receiptKey, JSON.toJSONString(next)),
            )
            // publish runs only when the result differs from the previous fact, and it is called
            // from inside the transaction block.
            if (next != old) publish(next)
            next
        }
    }
}
