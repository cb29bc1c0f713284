package com.selvero.xyxpos.sync.order

/** 传输发送后等待订单计划的导入回执。 */
private suspend fun orderSyncTaskServiceSendOrderPlanAndAwaitImportAckTransportSent1(
    registration: OrderTaskImportAckRegistry.Registration,
): OrderTaskImportAck = registration.await()
