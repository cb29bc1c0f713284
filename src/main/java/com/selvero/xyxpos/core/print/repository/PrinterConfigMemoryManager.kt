/*
 * Caches each shop's printer device configs and runtime statuses in an insertion-ordered map
 * capped at maxShopCount, evicting the shop written longest ago. The getOrLoad methods check the
 * cache under the lock, run the loader outside it, then lock again to store the result. A
 * generation value read before loading is rechecked at store time, so a load that started before
 * invalidate, or before an update for an uncached shop, is returned to its caller but never
 * cached. Publishing devices or statuses replaces only that half of a shop's snapshot.
 */
package com.selvero.xyxpos.core.print.repository

import com.selvero.xyxpos.core.print.model.PrinterDeviceConfig
import com.selvero.xyxpos.core.print.model.PrinterRuntimeStatus

/**
 * 打印配置内存缓存管理器.
 *
 * <p>按店铺 ID 只保留少量最近写入店铺的配置快照，超出上限时淘汰最早写入的店铺；
 * 清理（invalidate）后通过版本号丢弃在途加载结果。
 *
 * <p>线程：所有内存读写都进入内部锁，版本号只在锁内递增/校验
 */
class PrinterConfigMemoryManager(private val maxShopCount: Int = DEFAULT_MAX_SHOP_COUNT) {
    private val lock = Any()
    /**
     * Read without the lock at the start of each load, so it is volatile; it only changes inside
     * the lock.
     */
    @Volatile private var generation: Long = 0L
    /**
     * Reads do not reorder entries, because the map keeps insertion order rather than access
     * order; only putLocked moves a shop to the end.
     */
    private val snapshots = LinkedHashMap<Long, PrinterConfigMemorySnapshot>()

    init {
        require(maxShopCount > 0) { "maxShopCount must be positive" }
    }

    /** 获取或加载打印设备配置. */
    fun getDevicesOrLoad(
        shopId: Long,
        loader: () -> List<PrinterDeviceConfig>,
    ): List<PrinterDeviceConfig> {
        // Captured before the cache check, so an invalidate at any point until the result is
        // stored makes that result uncacheable.
        val loadGeneration = generation
        synchronized(lock) {
            val cached = snapshots[shopId]?.devices
            if (cached != null) return cached
        }

        // Runs outside the lock so a slow loader does not block other shops; two callers may
        // therefore load the same shop at once.
        val loaded = loader().toList()
        return synchronized(lock) {
            if (generation != loadGeneration) return@synchronized loaded
            // If another caller cached a list while this one was loading, the cached list wins, so
            // concurrent callers end up sharing one list.
            snapshots[shopId]?.devices?.let { return@synchronized it }
            val snapshot = snapshots[shopId] ?: PrinterConfigMemorySnapshot()
            putLocked(shopId, snapshot.copy(devices = loaded))
            loaded
        }
    }

    /** 获取或加载打印机运行状态. */
    fun getRuntimeStatusesOrLoad(
        shopId: Long,
        loader: () -> List<PrinterRuntimeStatus>,
    ): List<PrinterRuntimeStatus> {
        val loadGeneration = generation
        synchronized(lock) {
            val cached = snapshots[shopId]?.runtimeStatuses
            if (cached != null) return cached
        }

        // Sorted the same way as publishRuntimeStatuses, so loaded and published lists have the
        // same order.
        val loaded = loader().sortedBy { it.printerId }
        return synchronized(lock) {
            if (generation != loadGeneration) return@synchronized loaded
            snapshots[shopId]?.runtimeStatuses?.let { return@synchronized it }
            val snapshot = snapshots[shopId] ?: PrinterConfigMemorySnapshot()
            putLocked(shopId, snapshot.copy(runtimeStatuses = loaded))
            loaded
        }
    }

    /** 写入设备配置快照；已缓存的运行状态保持不变. */
    fun publishDevices(shopId: Long, devices: List<PrinterDeviceConfig>) {
        synchronized(lock) {
            val snapshot = snapshots[shopId] ?: PrinterConfigMemorySnapshot()
            putLocked(
                shopId,
                snapshot.copy(devices = devices.toList()),
            )
        }
    }

    /** 写入运行状态快照（按打印机 ID 排序）. */
    fun publishRuntimeStatuses(shopId: Long, statuses: List<PrinterRuntimeStatus>) {
        synchronized(lock) {
            val snapshot = snapshots[shopId] ?: PrinterConfigMemorySnapshot()
            putLocked(
                shopId,
                snapshot.copy(runtimeStatuses = statuses.sortedBy { it.printerId }),
            )
        }
    }

    /** 仅当该店铺的运行状态已缓存时更新单个打印机的运行状态. */
    fun updateRuntimeStatusIfReady(shopId: Long, status: PrinterRuntimeStatus) {
        synchronized(lock) {
            val snapshot = snapshots[shopId]
            val statuses = snapshot?.runtimeStatuses
            if (snapshot == null || statuses == null) {
                // Not cached yet: an in-flight load may predate this status, so keep it from caching.
                generation += 1
                return
            }
            // Keyed by printerId, so the new status replaces any entry for that printer and is
            // otherwise added; e.g. cached printers 1 and 3 plus a status for 2 give 1, 2, 3.
            val updated = statuses.associateBy { it.printerId }.toMutableMap()
            updated[status.printerId] = status
            putLocked(
                shopId,
                snapshot.copy(runtimeStatuses = updated.values.sortedBy { it.printerId }),
            )
        }
    }

    /** 让在途加载无法污染清理后的内存状态. */
    fun invalidate(vararg shopIds: Long) {
        synchronized(lock) {
            // Incremented even when no shop IDs are given, so every in-flight load for any shop is
            // discarded, not only loads for the listed shops.
            generation += 1
            shopIds.forEach { snapshots.remove(it) }
        }
    }

    private fun putLocked(shopId: Long, snapshot: PrinterConfigMemorySnapshot) {
        // Removing first moves the shop to the end, because putting an existing key keeps its old
        // position. With maxShopCount 2 and shops A, B cached, writing C evicts A.
        snapshots.remove(shopId)
        snapshots[shopId] = snapshot
        while (snapshots.size > maxShopCount) {
            val oldestShopId = snapshots.entries.firstOrNull()?.key ?: break
            snapshots.remove(oldestShopId)
        }
    }

    /**
     * A null list means not loaded yet, while an empty list is a cached result and is returned
     * without loading.
     */
    private data class PrinterConfigMemorySnapshot(
        val devices: List<PrinterDeviceConfig>? = null,
        val runtimeStatuses: List<PrinterRuntimeStatus>? = null,
    )

    private companion object {
        /** 默认最多缓存的店铺数. */
        const val DEFAULT_MAX_SHOP_COUNT = 8
    }
}
