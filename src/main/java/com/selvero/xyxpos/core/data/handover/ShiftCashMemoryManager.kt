/*
 * Caches nullable cash amounts per shop, shift and kind behind one lock. getOrLoad runs its loader
 * outside the lock, and publish overwrites an entry outright. clear bumps a generation counter, so
 * a value loaded across a clear is returned but not stored.
 */
package com.selvero.xyxpos.core.data.handover

import java.math.BigDecimal

class ShiftCashMemoryManager {
    private data class ShiftCashMemoryKey(
        val shopId: Long,
        val shiftId: String,
        val kind: ShiftCashValueKind
    )

    /**
     * Wrapping the amount lets a cached null be told apart from a missing entry.
     */
    private data class CachedShiftCashAmount(val amount: BigDecimal?)

    private val lock = Any()
    private val values = linkedMapOf<ShiftCashMemoryKey, CachedShiftCashAmount>()
    @Volatile private var generation = 0L

    fun getOrLoad(
        shopId: Long,
        shiftId: String,
        kind: ShiftCashValueKind,
        loader: () -> BigDecimal?
    ): BigDecimal? {
        val key = ShiftCashMemoryKey(shopId, shiftId, kind)
        val captured = generation
        synchronized(lock) { values[key]?.let { return it.amount } }
        val loaded = loader()
        synchronized(lock) {
            // A clear() during loading means the loaded value must not be cached.
            if (generation != captured) return loaded
            // If another caller loaded or published meanwhile, its stored value wins over this
            // load.
            values[key]?.let { return it.amount }
            values[key] = CachedShiftCashAmount(loaded)
            return loaded
        }
    }

    fun publish(shopId: Long, shiftId: String, kind: ShiftCashValueKind, amount: BigDecimal?) = synchronized(lock) {
        values[ShiftCashMemoryKey(shopId, shiftId, kind)] = CachedShiftCashAmount(amount)
    }

    fun clear() = synchronized(lock) { generation += 1L; values.clear() }
}
