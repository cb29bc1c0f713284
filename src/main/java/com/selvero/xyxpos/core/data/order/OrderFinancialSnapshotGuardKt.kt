/*
 * Converts stored payment and transaction entities into the sync fact types that
 * OrderFinancialSnapshotGuard checks.
 */
@file:JvmName("OrderFinancialSnapshotGuardKt")

package com.selvero.xyxpos.core.data.order

/**
 * Arguments are positional, so their order must match the constructor's parameter order exactly.
 */
fun OrderPaymentEntity.toSyncFact(): OrderPaymentSyncFact = OrderPaymentSyncFact(
    id,
    orderId,
    deptId,
    totalAmount,
    payStatus,
    targetId,
    payNo,
    payType,
    channelType,
    payTime,
    source,
    createBy,
    updateBy,
    paySource,
    vipMemId,
    feeRate,
    feeAmount,
    routingType
)

fun OrderPaymentTransactionEntity.toSyncFact(): OrderPaymentTransactionSyncFact = OrderPaymentTransactionSyncFact(
    id,
    paymentId,
    deptId,
    totalFee,
    transactionState,
    transactionId,
    channel,
    actualFee,
    payStatus,
    subMchId,
    createTime
)
