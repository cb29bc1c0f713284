/*
 * Tracks outstanding order-task import acknowledgements, keyed by task ID and target node, so that
 * a sending coroutine can suspend until the peer answers. register creates or joins an entry and
 * returns a Registration, whose await suspends on the entry's shared CompletableDeferred. complete
 * resolves that deferred when a matching ack arrives, and failTarget and clear resolve it with
 * retryable failures. unregister drops the entry once its last holder lets go. Every map access
 * goes through one lock, while deferred completion and metric recording run after the map work.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.sync.metrics.LanLinkHealthMetrics
import com.selvero.xyxpos.sync.task.SyncDataTaskResult
import kotlinx.coroutines.CompletableDeferred

class OrderTaskImportAckRegistry {
    /**
     * Guards pending, which is a plain mutable map, so every read or write of it happens inside
     * synchronized on this object.
     */
    private val pendingLock = Any()
    private val pending = mutableMapOf<Key, PendingEntry>()

    fun matchesPending(
        taskId: String,
        sourceSn: String,
        shopId: Long
    ): Boolean {
        // Blank IDs or a non-positive shop can never match, so they are rejected here without
        // taking the lock.
        if (taskId.isBlank() || sourceSn.isBlank() || shopId <= 0L) return false
        return synchronized(pendingLock) {
            // The acking peer's serial is looked up in the targetSn slot, because entries are
            // keyed by the node the task was sent to.
            pending[Key(taskId, sourceSn)]?.expectedShopId == shopId
        }
    }

    fun register(
        taskId: String,
        targetSn: String,
        expectedShopId: Long,
        localSn: String
    ): Registration {
        require(taskId.isNotBlank()) { "订单 ACK 缺少任务 ID" }
        require(targetSn.isNotBlank()) { "订单 ACK 缺少目标节点" }
        require(expectedShopId > 0L) { "订单 ACK 缺少有效店铺" }
        val key = Key(taskId, targetSn)
        val entry = synchronized(pendingLock) {
            // A second register for the same task and target joins the existing entry and shares
            // its deferred; for example, two registers give a registrationCount of 2, and the
            // first unregister leaves the entry in place.
            pending.getOrPut(key) {
                PendingEntry(
                    expectedShopId = expectedShopId,
                    localSn = localSn
                )
            }.apply {
                // A joining caller whose shop or local serial differs from the existing entry gets
                // an IllegalStateException instead of a shared ack.
                check(expectedShopId == this.expectedShopId) {
                    "相同订单任务不能跨店共享 ACK: taskId=$taskId target=$targetSn"
                }
                check(localSn == this.localSn) {
                    "相同订单任务不能跨本机身份共享 ACK: taskId=$taskId"
                }
                registrationCount++
            }
        }
        return Registration(key, entry)
    }

    fun complete(
        taskId: String,
        sourceSn: String,
        shopId: Long,
        result: SyncDataTaskResult
    ): Boolean {
        val key = Key(taskId, sourceSn)
        val entry = synchronized(pendingLock) {
            // An ack from the right peer but for a different shop is ignored, and complete returns
            // false.
            pending[key]?.takeIf { it.expectedShopId == shopId }?.also {
                // Removing the entry on a retryable failure means a later register for the same
                // key gets a fresh deferred instead of this already-completed one.
                if (!result.success && result.retryable && pending[key] === it) {
                    pending.remove(key)
                }
            }
        } ?: return false
        // complete returns false when the deferred was already resolved, for example by a
        // duplicate ack or by failTarget, so the receipt metric is recorded at most once.
        val completed = entry.deferred.complete(
            OrderTaskImportAck(
                shopId = shopId,
                result = result
            )
        )
        if (completed) {
            LanLinkHealthMetrics.recordReceipt(
                shopId = shopId,
                localSn = entry.localSn,
                peerSn = sourceSn,
                taskId = taskId,
                durationMillis = elapsedSince(entry.startedAtNanos),
                result = if (result.success) "SUCCESS" else "REJECTED:${result.errorCode}"
            )
        }
        // True means a matching entry existed, even if its deferred had already been completed.
        return true
    }

    fun unregister(registration: Registration) {
        synchronized(pendingLock) {
            val current = pending[registration.key]
            // The identity check makes stale registrations harmless when their entry has been
            // removed or replaced by complete, failTarget or clear.
            if (current === registration.entry) {
                current.registrationCount--
                if (current.registrationCount <= 0) {
                    pending.remove(registration.key)
                    if (!current.deferred.isCompleted) {
                        LanLinkHealthMetrics.recordReceipt(
                            shopId = current.expectedShopId,
                            localSn = current.localSn,
                            peerSn = registration.key.targetSn,
                            taskId = registration.key.taskId,
                            durationMillis = elapsedSince(current.startedAtNanos),
                            result = "NO_FORMAL_ACK"
                        )
                    }
                }
            }
        }
    }

    fun failTarget(targetSn: String, message: String) {
        // Matching entries are removed under the lock; their deferreds are completed after it is
        // released.
        val failed = synchronized(pendingLock) {
            pending
                .filterKeys { it.targetSn == targetSn }
                .also { matches -> matches.keys.forEach(pending::remove) }
                .toList()
        }
        failed.forEach { (key, entry) ->
            if (entry.deferred.complete(
                    OrderTaskImportAck(
                        shopId = entry.expectedShopId,
                        result = SyncDataTaskResult(
                            key.taskId,
                            false,
                            message,
                            0,
                            retryable = true,
                            errorCode = "TARGET_OFFLINE"
                        )
                    )
                )
            ) {
                // Only entries still unresolved get a termination metric, because an ack that
                // already arrived makes complete return false.
                recordLocalTermination(key, entry, reason = "TARGET_OFFLINE")
            }
        }
    }

    fun clear(message: String) {
        val failed = synchronized(pendingLock) {
            // The map is snapshotted and emptied in one locked step, so every entry pending at
            // that moment is failed exactly once here.
            pending.toList().also { pending.clear() }
        }
        failed.forEach { (key, entry) ->
            if (entry.deferred.complete(
                    OrderTaskImportAck(
                        shopId = entry.expectedShopId,
                        result = SyncDataTaskResult(
                            key.taskId,
                            false,
                            message,
                            0,
                            retryable = true,
                            errorCode = "SYNC_CHANNEL_RESET"
                        )
                    )
                )
            ) {
                recordLocalTermination(key, entry, reason = "CHANNEL_RESET")
            }
        }
    }

    /**
     * Returned by register and passed back to unregister, which needs both the key and the exact
     * entry instance.
     */
    class Registration(
        internal val key: Key,
        internal val entry: PendingEntry
    ) {
        val isCompleted: Boolean
            get() = entry.deferred.isCompleted

        suspend fun await(): OrderTaskImportAck = entry.deferred.await()
    }

    /**
     * Being a data class gives Key value equality, which the map lookups rely on.
     */
    data class Key(
        val taskId: String,
        val targetSn: String
    )

    /**
     * startedAtNanos is set when the entry is created, so joined registrations measure duration
     * from the first register.
     */
    class PendingEntry(
        val expectedShopId: Long,
        val localSn: String,
        val startedAtNanos: Long = System.nanoTime(),
        val deferred: CompletableDeferred<OrderTaskImportAck> = CompletableDeferred(),
        var registrationCount: Int = 0
    )

    private fun recordLocalTermination(
        key: Key,
        entry: PendingEntry,
        reason: String
    ) {
        LanLinkHealthMetrics.recordReceipt(
            shopId = entry.expectedShopId,
            localSn = entry.localSn,
            peerSn = key.targetSn,
            taskId = key.taskId,
            durationMillis = elapsedSince(entry.startedAtNanos),
            result = "NO_FORMAL_ACK:$reason"
        )
    }

    /**
     * Integer division truncates to whole milliseconds, and the result is clamped so it is never
     * negative.
     */
    private fun elapsedSince(startedAtNanos: Long): Long =
        ((System.nanoTime() - startedAtNanos) / 1_000_000L).coerceAtLeast(0L)
}
