/*
 * Orders elements by their sn after casting both to SyncDeviceProfile; other element types throw
 * ClassCastException.
 */
package com.selvero.xyxpos.sync.pickup

import com.selvero.xyxpos.sync.model.SyncDeviceProfile
import java.util.Comparator

internal class PickupReadSortComparator<T> : Comparator<T> {
    override fun compare(a: T?, b: T?): Int = compareValues(
        (a as SyncDeviceProfile).sn,
        (b as SyncDeviceProfile).sn
    )
}
