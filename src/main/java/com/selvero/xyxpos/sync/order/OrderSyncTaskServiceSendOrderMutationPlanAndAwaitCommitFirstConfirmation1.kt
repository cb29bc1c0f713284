package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.order.OrderCommandPresentationCapture

/**
 * 等待订单变更的首次内存确认。
 */
private suspend fun orderSyncTaskServiceSendOrderMutationPlanAndAwaitCommitFirstConfirmation1(
    registration: OrderTaskImportAckRegistry.Registration,
    memoryCapture: OrderCommandPresentationCapture,
): OrderCommandMemoryConfirmation = awaitInitialOrderConfirmation(registration, memoryCapture)
