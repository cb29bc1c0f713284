/*
 * Orders device profiles by ascending masterSinceMillis; compareValues ranks a null value before
 * any non-null one.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.sync.model.SyncDeviceProfile

private class MasterSinceMillisComparator : Comparator<SyncDeviceProfile> {
    override fun compare(a: SyncDeviceProfile, b: SyncDeviceProfile): Int {
        return compareValues(a.masterSinceMillis, b.masterSinceMillis)
    }
}
