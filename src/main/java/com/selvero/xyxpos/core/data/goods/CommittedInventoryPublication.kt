/*
 * Runs after an inventory transaction commits. It reads back the stored rows for the changed
 * targets in the token's shop and continues only if at least one changed entity still equals its
 * current row. It then publishes committed inventory state and notifies order sync only when
 * publishing returns true. The shop binding is checked before the read, inside it, and again
 * before the notification. Cancellation propagates, and every other failure is logged and
 * swallowed.
 */
package com.selvero.xyxpos.core.data.goods

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.order.OrderSyncBridge
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.log.CoreLogger
import java.util.concurrent.Callable
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive

/**
 * 事务提交后的尽力发布：重新读回当前行，仅当至少一行仍与提交值一致时才发布；
 * 发布失败只记录日志，取消则继续抛出。
 */
internal class CommittedInventoryPublication(
    private val expectedShopToken: ShopDataScopeToken,
    private val changedEntities: List<GoodsInventoryEntity>,
    private val hasOuterTransaction: Boolean,
    private val database: CoreRoomDatabase
) {
    suspend fun invoke(scope: CoroutineScope) {
        val token = expectedShopToken
        val changed = changedEntities
        val shouldRunInTransaction = hasOuterTransaction
        runCatching {
            ShopDataScope.requirePublishedBinding(token)
            // Distinct types and ids are queried separately, so the result can include rows for
            // type and id pairs that were never changed; keying by entity below ignores those
            // extra rows.
            val types = changed.map { it.targetType }.distinct()
            val ids = changed.map { it.targetId }.distinct()
            val read = {
                ShopDataScope.requirePublishedBinding(token)
                database.goodsInventoryDao().getByTargets(types, ids, token.shopId)
            }
            // With an outer transaction, the binding check and the query run together inside
            // runInTransaction; otherwise they run directly on the caller.
            val current = if (shouldRunInTransaction) database.runInTransaction(Callable(read)) else read()
            scope.ensureActive()
            val currentByKey = current.associateBy {
                GoodsInventoryManager.entityKey(it.targetType, it.targetId, it.specId)
            }
            // Equality with the whole current row is required, so a row rewritten after commit no
            // longer matches; one surviving match is enough to publish.
            val committedMatch = changed.any {
                currentByKey[GoodsInventoryManager.entityKey(it.targetType, it.targetId, it.specId)] == it
            }
            if (!committedMatch) return
            if (
                GoodsInventoryManager.publishCommittedInventoryStateBestEffort(
                    database,
                    token,
                    source = "transaction_committed"
                )
            ) {
                // The binding is checked again before notifying order sync, because the shop
                // binding may have changed during publishing.
                ShopDataScope.requirePublishedBinding(token)
                OrderSyncBridge.notifyInventoryChanged()
            }
        }.onFailure { throwable ->
            if (throwable is CancellationException) throw throwable
            CoreLogger.e(
                "GoodsInv",
                "inventory post-transaction publication failed shopId=${token.shopId}",
                throwable
            )
        }
    }}
