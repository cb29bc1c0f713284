package com.selvero.xyxpos.sync.order

/** 等待订单计划的导入回执。 */
private suspend fun orderSyncTaskServiceSendOrderPlanAndAwaitImportAckAck1(
    registration: OrderTaskImportAckRegistry.Registration,
): OrderTaskImportAck = registration.await()
