/*
 * Caches member profiles per shop and member pair, and lets concurrent callers for the same pair
 * share one loader run. The cache, the in-flight entries and their waiter counts change only under
 * one mutex, while peekIdentity reads a volatile copy without locking. A load either joins the
 * in-flight entry for its key or creates one and starts a worker coroutine. put and invalidate end
 * that entry early with their own value, and the worker then drops its result.
 */
package com.selvero.xyxpos.core.data.member

import com.selvero.xyxpos.core.coroutine.CoreCoroutineFailures
import kotlin.coroutines.coroutineContext
import kotlin.jvm.Volatile
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * 会员资料请求级缓存。
 *
 * 本类负责按店铺和会员身份缓存资料，并折叠同一身份的重复查询。
 */
class MemberProfileRequestStore<T : Any>(
    private val maxEntries: Int = DEFAULT_MAX_ENTRIES,
) {
    private data class CacheKey(
        val shopId: Long,
        val memberId: Long,
    )

    /**
     * One in-flight load: every waiter awaits result, consumers counts callers still inside load,
     * and worker is set after launch so put, invalidate or the last leaving caller can cancel it.
     */
    private class Loading<T> {
        val result = CompletableDeferred<T?>()
        var consumers = 0
        var worker: Job? = null
    }

    private val mutex = Mutex()
    /**
     * Access order is on, but entries is only written and removed, never read, so its head is the
     * least recently written key and is evicted first.
     */
    private val entries = LinkedHashMap<CacheKey, T?>(16, 0.75f, true)
    private val loading = mutableMapOf<CacheKey, Loading<T>>()

    /**
     * Replaced whole in trimToSize, so lock-free readers see either the old or the new map; a
     * cached null and a missing key both read as null.
     */
    @Volatile
    private var identitySnapshot: Map<CacheKey, T?> = emptyMap()

    init {
        require(maxEntries > 0) { "会员资料缓存容量必须大于 0" }
    }

    /**
     * 从最近一次缓存快照中同步读取会员资料。
     */
    fun peekIdentity(
        shopId: Long,
        memberId: Long,
    ): T? = identitySnapshot[CacheKey(shopId = shopId, memberId = memberId)]

    /**
     * 同一逻辑身份并发读取时只调用一次 loader。
     *
     * 成功结果会保留在缓存中；取消会移除等待者并由最后一个等待者取消后台查询。
     */
    suspend fun load(
        shopId: Long,
        memberId: Long,
        loader: suspend () -> T?,
    ): T? {
        require(shopId > 0L && memberId > 0L) { "会员资料缓存缺少有效店铺或会员 ID" }
        val key = CacheKey(shopId = shopId, memberId = memberId)
        var created = false
        // Joining and counting happen in one locked step. For example, A creates the entry (count
        // 1) and B joins (count 2); if A is then cancelled, the count drops to 1 and the query
        // keeps running for B.
        val flight = mutex.withLock {
            loading.getOrPut(key) {
                created = true
                Loading()
            }.also { it.consumers += 1 }
        }
        try {
            if (created) {
                // The worker runs outside the caller's Job, so cancelling the creating caller
                // alone does not stop the query for other waiters.
                val queryScope = CoroutineScope(
                    coroutineContext.minusKey(Job) +
                        SupervisorJob() +
                        CoreCoroutineFailures.handler(tag = "MemberProfileRequestStore"),
                )
                // UNDISPATCHED runs loader on the caller's thread up to its first suspension.
                val worker = queryScope.launch(start = CoroutineStart.UNDISPATCHED) {
                    try {
                        val value = loader()
                        mutex.withLock {
                            // If put or invalidate already removed this entry, the loaded value is
                            // dropped and does not overwrite theirs.
                            if (loading[key] == flight) {
                                entries[key] = value
                                loading.remove(key)
                                trimToSize()
                                flight.result.complete(value)
                            }
                        }
                    } catch (error: Throwable) {
                        // Also reached when the worker is cancelled; NonCancellable still lets it
                        // take the lock, and waiters then rethrow the error from await.
                        withContext(NonCancellable) {
                            mutex.withLock {
                                if (loading[key] == flight) {
                                    loading.remove(key)
                                }
                                flight.result.completeExceptionally(error)
                            }
                        }
                    } finally {
                        queryScope.cancel()
                    }
                }
                // Stored under the lock so put, invalidate and the finally block below can find
                // the worker; if the result is already set, the worker is no longer needed.
                withContext(NonCancellable) {
                    mutex.withLock {
                        flight.worker = worker
                        if (flight.result.isCompleted || flight.consumers == 0) {
                            worker.cancel()
                        }
                    }
                }
            }
            return flight.result.await()
        } finally {
            // 每个等待者离开时释放引用，最后一个等待者负责清理并取消后台查询
            withContext(NonCancellable) {
                mutex.withLock {
                    flight.consumers -= 1
                    // Only the last caller to leave cancels the worker; removing the entry lets a
                    // later load start a fresh query.
                    if (flight.consumers == 0) {
                        if (loading[key] == flight) {
                            loading.remove(key)
                        }
                        flight.worker?.cancel()
                    }
                }
            }
        }
    }

    /** 写入已解析的会员资料，并以该值结束进行中的查询。 */
    suspend fun put(
        shopId: Long,
        memberId: Long,
        value: T?,
    ) {
        require(shopId > 0L && memberId > 0L) { "会员资料缓存缺少有效店铺或会员 ID" }
        mutex.withLock {
            val key = CacheKey(shopId = shopId, memberId = memberId)
            entries[key] = value
            trimToSize()
            loading.remove(key)?.let { flight ->
                flight.result.complete(value)
                flight.worker?.cancel()
            }
        }
    }

    /** 移除缓存的会员资料，并以 null 结束进行中的查询。 */
    suspend fun invalidate(
        shopId: Long,
        memberId: Long,
    ) {
        require(shopId > 0L && memberId > 0L)
        mutex.withLock {
            val key = CacheKey(shopId = shopId, memberId = memberId)
            entries.remove(key)
            loading.remove(key)?.let { flight ->
                flight.result.complete(null)
                flight.worker?.cancel()
            }
            // Removal never exceeds capacity, but this call refreshes the snapshot so peekIdentity
            // stops returning the removed value.
            trimToSize()
        }
    }

    private fun trimToSize() {
        while (entries.size > maxEntries) {
            val eldest = entries.entries.firstOrNull()?.key ?: return
            entries.remove(eldest)
        }
        identitySnapshot = entries.toMap()
    }

    private companion object {
        const val DEFAULT_MAX_ENTRIES = 128
    }
}
