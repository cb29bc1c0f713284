/*
 * Wraps a peer comparator and breaks its ties by comparing profile.sn.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.sync.model.SyncPeer

private class ServingMasterPeerThenBy(
    private val delegate: Comparator<SyncPeer>,
) : Comparator<SyncPeer> {
    override fun compare(a: SyncPeer, b: SyncPeer): Int {
        val result = delegate.compare(a, b)
        return if (result != 0) result else compareValues(a.profile.sn, b.profile.sn)
    }
}
