/*
 * Orders sync peers by profile.masterSinceMillis ascending, so the longest-serving master sorts
 * first.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.sync.model.SyncPeer

internal object ServingMasterComparator : Comparator<SyncPeer> {
    override fun compare(a: SyncPeer, b: SyncPeer): Int {
        return compareValues(a.profile.masterSinceMillis, b.profile.masterSinceMillis)
    }
}
