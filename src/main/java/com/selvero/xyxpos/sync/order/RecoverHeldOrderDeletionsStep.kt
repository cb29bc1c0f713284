/*
 * A suspend step forwarding to OrderSyncTaskService.recoverHeldOrderDeletions and returning its
 * result.
 */
package com.selvero.xyxpos.sync.order

internal suspend fun recoverHeldOrderDeletions() = OrderSyncTaskService.recoverHeldOrderDeletions()
