/*
 * Wraps a base comparator and breaks its ties by comparing sn values, where compareValues ranks
 * null first.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.sync.model.SyncDeviceProfile

private class MasterSinceThenSnComparator(
    private val base: Comparator<SyncDeviceProfile>
) : Comparator<SyncDeviceProfile> {
    override fun compare(a: SyncDeviceProfile, b: SyncDeviceProfile): Int {
        val result = base.compare(a, b)
        // The sn comparison runs only on a tie, so the base ordering always wins.
        if (result != 0) return result
        return compareValues(a.sn, b.sn)
    }
}
