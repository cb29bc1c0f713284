/*
 * Sorts merged groups descending by sort weight times 1000 plus total count, e.g. weight 2 with
 * count 5 (2005) precedes weight 1 with count 999 (1999).
 */
package com.selvero.xyxpos.kds

class MergedGroupStateComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val av = (a as KdsUiStateFactory.MergedGroupState).let {
            KdsUiStateFactory.getSortWeight(it.priorityLevel) * 1000 + it.totalCount
        }
        val bv = (b as KdsUiStateFactory.MergedGroupState).let {
            KdsUiStateFactory.getSortWeight(it.priorityLevel) * 1000 + it.totalCount
        }
        return compareValues(bv, av)
    }
}
