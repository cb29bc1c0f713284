/*
 * Orders staff accounts by ascending id using Kotlin's compareValues on their ids.
 */
package com.selvero.xyxpos.core.data.staff

import kotlin.comparisons.compareValues

internal class PosStaffAccountIdComparator : Comparator<PosStaffAccount> {
    override fun compare(left: PosStaffAccount, right: PosStaffAccount): Int = compareValues(left.id, right.id)
}
