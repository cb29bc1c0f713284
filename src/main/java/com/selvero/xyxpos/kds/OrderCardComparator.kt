/*
 * Sorts order cards descending by sort weight times 1000 plus elapsed minutes; weight dominates
 * while minutes stay under 1000, e.g. weight 1 with 30 minutes (1030) precedes weight 0 with 900
 * (900).
 */
package com.selvero.xyxpos.kds

import com.selvero.xyxpos.kds.bean.KdsOrderCardUiState

class OrderCardComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val av = (a as KdsOrderCardUiState).let {
            KdsUiStateFactory.getSortWeight(it.priorityLevel) * 1000 + it.elapsedMinutes
        }
        val bv = (b as KdsOrderCardUiState).let {
            KdsUiStateFactory.getSortWeight(it.priorityLevel) * 1000 + it.elapsedMinutes
        }
        return compareValues(bv, av)
    }
}
