/*
 * A suspend step that forwards to OrderApproveQueueManager.initialize and returns its result.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.order.OrderApproveQueueManager

internal suspend fun initializeOrderApproveQueue() = OrderApproveQueueManager.initialize()
