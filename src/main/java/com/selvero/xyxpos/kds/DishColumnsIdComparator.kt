/*
 * Breaks ties left by the wrapped comparator using descending work item id, with a null id counted
 * as 0.
 */
package com.selvero.xyxpos.kds

class DishColumnsIdComparator<T>(private val primary: Comparator<T>) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val primaryCompare = primary.compare(a, b)
        if (primaryCompare != 0) return primaryCompare
        val aId = (a as KdsWorkItem).id
        val bId = (b as KdsWorkItem).id
        return compareValues(bId ?: 0L, aId ?: 0L)
    }
}
