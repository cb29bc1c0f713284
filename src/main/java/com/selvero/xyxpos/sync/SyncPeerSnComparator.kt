/*
 * Orders peers by profile.sn in ascending order using compareValues. Peers with equal sn compare
 * as 0.
 */
package com.selvero.xyxpos.sync

import com.selvero.xyxpos.sync.model.SyncPeer

import kotlin.comparisons.compareValues

private class SyncPeerSnComparator<T> : Comparator<SyncPeer> {
    override fun compare(o1: SyncPeer, o2: SyncPeer): Int {
        return compareValues(
            o1.profile.sn,
            o2.profile.sn,
        )
    }
}
