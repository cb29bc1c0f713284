/*
 * Holds a sync peer, a sequence number and a mutable applied flag.
 */
package com.selvero.xyxpos.sync

import com.selvero.xyxpos.sync.model.SyncPeer

data class CredentialReceipt(
    val source: SyncPeer,
    val sequence: Long
) {
    /**
     * Volatile makes writes visible across threads; since it is declared in the body, equals and
     * hashCode ignore it.
     */
    @Volatile
    var applied: Boolean = false
}
