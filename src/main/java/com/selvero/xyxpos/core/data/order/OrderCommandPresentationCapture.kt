/*
 * Tracks the newest order bundle seen for each registered command, so a caller can present it
 * before and after it is stored. A caller registers command ids on an instance that travels as a
 * coroutine context element. The companion's acceptedFromMaster and committed look those ids up in
 * a process-wide map and offer bundles to the matching instances. authoritativeSnapshot completes
 * on the first offered bundle, and persistenceCompleted completes only through committed.
 * confirmedOrder and snapshotFor read whichever bundle was accepted most recently.
 */
package com.selvero.xyxpos.core.data.order

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.goods.GoodsInventoryWriteAuthority
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import java.io.Closeable
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred

internal class OrderCommandPresentationCapture(
    private val database: CoreRoomDatabase,
    private val token: ShopDataScopeToken,
) : AbstractCoroutineContextElement(Key) {
    /**
     * Newest bundle accepted so far; it stays null until the first offer.
     */
    private val accepted = AtomicReference<OrderSyncBundle?>()
    /**
     * Completes once, with the first value offer publishes; later offers update accepted but not
     * this result.
     */
    private val memoryReady = CompletableDeferred<OrderSyncBundle>()
    private val durableReady = CompletableDeferred<Unit>()

    val authoritativeSnapshot: Deferred<OrderSyncBundle> get() = memoryReady

    val persistenceCompleted: Deferred<Unit> get() = durableReady

    private fun offer(bundle: OrderSyncBundle) {
        while (true) {
            val current = accepted.get()
            // 已接受的快照版本更新时，丢弃较旧的快照
            if (current != null && (current.order.revision ?: 0) > (bundle.order.revision ?: 0)) return
            // Retries when another thread changed accepted between the read and the swap.
            if (accepted.compareAndSet(current, bundle)) break
        }
        // Completes with whatever is accepted now, which under concurrent offers can be newer than
        // bundle; calls after the first completion are ignored.
        memoryReady.complete(requireNotNull(accepted.get()))
    }

    fun register(commandId: String): Closeable {
        val identity = Identity(database, token, commandId)
        val registration = Registration(this)
        // A second register for the same database, token and command id replaces the earlier
        // registration.
        pending[identity] = registration
        // Removes the entry only if it still maps to this registration, so closing a replaced
        // registration leaves the newer one in place.
        return Closeable { pending.remove(identity, registration) }
    }

    fun confirmedOrder(receipt: OrderMutationCommitResult): OrderInfoEntity? {
        ShopDataScope.requireUnchanged(token)
        val bundle = accepted.get() ?: return null
        // All four checks must hold: a receipt with orderRevision 5 matches a bundle at revision 5
        // or 6 but not at 4, and the receipt must appear among the bundle's mutation receipts.
        return if (
            bundle.order.deptId == token.shopId &&
            bundle.order.id == receipt.orderId &&
            (bundle.order.revision ?: 0) >= receipt.orderRevision &&
            bundle.mutationReceipts.any { it.result == receipt }
        ) {
            bundle.order
        } else {
            null
        }
    }

    fun snapshotFor(order: OrderInfoEntity, receipt: OrderMutationCommitResult): OrderSyncBundle? {
        val bundle = accepted.get() ?: return null
        return if (
            bundle.order == order &&
            (bundle.order.revision ?: 0) >= receipt.orderRevision &&
            bundle.mutationReceipts.any { it.result == receipt }
        ) {
            bundle
        } else {
            null
        }
    }

    companion object Key : CoroutineContext.Key<OrderCommandPresentationCapture> {
        /**
         * Shared by all instances and keyed by database, token and command id, so a registration
         * stays until its Closeable is closed.
         */
        private val pending = ConcurrentHashMap<Identity, Registration>()

        fun acceptedFromMaster(
            database: CoreRoomDatabase,
            token: ShopDataScopeToken,
            bundle: OrderSyncBundle,
            authority: GoodsInventoryWriteAuthority.ServingMaster,
            isSourceCurrent: () -> Boolean,
        ) {
            // One bundle may carry several receipts for the same capture, and distinct keeps each
            // capture only once.
            val captures = bundle.mutationReceipts
                .mapNotNull { pending[Identity(database, token, it.result.commandId)]?.capture }
                .distinct()
            // If any registered capture already holds a newer revision, the bundle is stale and is
            // neither projected nor offered.
            if (captures.any { capture ->
                    val current = capture.accepted.get()
                    (
                        current?.order?.revision ?: 0
                    ) > (bundle.order.revision ?: 0)
                }
            ) return
            // The projection publishes only when some command is waiting on this bundle, and
            // captures receive the bundle only if the projection reports it accepted.
            val accepted = OrderReplicaMemoryProjection.accept(
                database = database,
                token = token,
                authority = authority,
                bundle = bundle,
                publish = captures.isNotEmpty(),
                isSourceCurrent = isSourceCurrent,
            )
            if (accepted) captures.forEach { it.offer(bundle) }
        }

        fun committed(
            database: CoreRoomDatabase,
            token: ShopDataScopeToken,
            bundle: OrderSyncBundle,
            authority: GoodsInventoryWriteAuthority.ServingMaster? = null,
        ) {
            // The persisted projection is updated first; each capture then gets the bundle and its
            // persistence completion, even if offer discards the bundle as older.
            OrderReplicaMemoryProjection.persisted(database, token, bundle, authority)
            bundle.mutationReceipts.forEach { receipt ->
                val registration = pending[Identity(database, token, receipt.result.commandId)] ?: return@forEach
                registration.capture?.also {
                    it.offer(bundle)
                    it.durableReady.complete(Unit)
                }
            }
        }

        private data class Identity(
            val database: CoreRoomDatabase,
            val token: ShopDataScopeToken,
            val commandId: String,
        )

        private class Registration(val capture: OrderCommandPresentationCapture)
    }
}
