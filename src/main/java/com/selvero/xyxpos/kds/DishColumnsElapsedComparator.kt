/*
 * Sorts work items with larger elapsed minutes (measured at the fixed now) first, by comparing
 * with the arguments swapped.
 */
package com.selvero.xyxpos.kds

import java.util.Date

class DishColumnsElapsedComparator<T>(private val now: Date) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val av = KdsUiStateFactory.resolveElapsedMinutes(a as KdsWorkItem, now)
        val bv = KdsUiStateFactory.resolveElapsedMinutes(b as KdsWorkItem, now)
        return compareValues(bv, av)
    }
}
