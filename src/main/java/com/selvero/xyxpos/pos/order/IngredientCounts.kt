package com.selvero.xyxpos.pos.order

/**
 * Returns a new map with the option's count moved by delta; a count reaching zero or less drops
 * the key, so the map never holds non-positive entries.
 */
internal fun Map<Long, Int>.updateCount(optionId: Long, delta: Int): Map<Long, Int> {
    val nextCount = (this[optionId] ?: 0) + delta
    return if (nextCount <= 0) this - optionId else this + (optionId to nextCount)
}
