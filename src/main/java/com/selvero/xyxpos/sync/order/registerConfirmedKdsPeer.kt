/*
 * Hands a confirmed KDS peer to the order sync service to register its work.
 */
package com.selvero.xyxpos.sync.order

import android.content.Context
import com.selvero.xyxpos.sync.model.SyncPeer

internal fun registerConfirmedKdsPeer(context: Context, peer: SyncPeer) {
    OrderSyncTaskService.registerKdsPeerWork(context, peer)
}
