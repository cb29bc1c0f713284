/*
 * Fills a payment's staff identity from a serialized actor snapshot or from a cached copy of the
 * same payment; in both paths a name or source number is carried over only while its staff id
 * stays the same.
 */
@file:JvmName("OrderPaymentStaffIdentityKt")

package com.selvero.xyxpos.core.data.order

import com.selvero.xyxpos.core.data.payment.PayStatus
import com.selvero.xyxpos.core.data.payment.PaymentAuditActorCodec

/**
 * 员工姓名不是稳定身份；姓名只有在同一个员工 ID 下才能回填。
 */
internal fun OrderPaymentEntity.withCollectionIdentity(
    identitySnapshot: String,
): OrderPaymentEntity {
    // An unparseable snapshot leaves the payment unchanged.
    val actor = PaymentAuditActorCodec.parseStaffActor(identitySnapshot) ?: return this
    // Example: stored id 7 named A with a blank-named actor 7 keeps A, while a blank-named actor 8
    // clears the name.
    return copy(
        collectionStaffId = actor.staffId,
        collectionStaffName = actor.staffName.takeIf(String::isNotBlank)
            ?: collectionStaffName.takeIf { collectionStaffId == actor.staffId },
        collectionSourceSn = actor.sourceSn,
    )
}

/**
 * 缓存身份优先于当前记录；缓存为空时保留当前记录的身份，但同一支付内必须保持 ID 与姓名配对。
 */
internal fun OrderPaymentEntity.mergeStaffIdentity(
    local: OrderPaymentEntity?,
): OrderPaymentEntity {
    val resolvedId = id
    if (local == null || resolvedId == null) return this
    // Only a cached row with the same payment id, order and shop is merged.
    if (local.id != resolvedId || orderId != local.orderId || deptId != local.deptId) return this

    val status = PayStatus.fromValue(payStatus)
    val isStableReversal = status?.isReversed == true && status == PayStatus.fromValue(local.payStatus)
    val collection = local.takeIf { it.collectionStaffId != null } ?: this
    // Refund identity comes from the cache only when both rows share the same reversed status and
    // the cache has a refund staff id.
    val refund = local.takeIf { isStableReversal && it.refundStaffId != null } ?: this
    val collectionName = collection.collectionStaffName
        ?: collectionStaffName.takeIf { collection.collectionStaffId == collectionStaffId }
    val refundName = refund.refundStaffName
        ?: refundStaffName.takeIf { refund.refundStaffId == refundStaffId }
    return copy(
        collectionStaffId = collection.collectionStaffId,
        collectionStaffName = collectionName,
        collectionSourceSn = collection.collectionSourceSn
            ?: collectionSourceSn.takeIf { collection.collectionStaffId == collectionStaffId },
        refundStaffId = refund.refundStaffId,
        refundStaffName = refundName,
        refundSourceSn = refund.refundSourceSn
            ?: refundSourceSn.takeIf { refund.refundStaffId == refundStaffId },
    )
}
