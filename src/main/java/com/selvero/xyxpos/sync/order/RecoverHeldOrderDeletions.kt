/*
 * Republishes every pending held-order deletion for the current shop scope, but only on a host
 * device holding local mutation authority.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.order.HeldOrderDeletionCommands
import com.selvero.xyxpos.core.data.order.OrderMutationAuthorityMode
import com.selvero.xyxpos.core.data.shop.ShopDataScope

internal suspend fun OrderSyncTaskService.recoverHeldOrderDeletions() {
    // A null host status counts as not host.
    if (currentLocalIsHost() != true) return
    val token = ShopDataScope.captureToken()
    if (resolveOrderMutationAuthority(token) != OrderMutationAuthorityMode.LOCAL_AUTHORITY) return
    HeldOrderDeletionCommands.pending(token).forEach { command ->
        publishHeldOrderDeletion(command, token)
    }
}
