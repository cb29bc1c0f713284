/*
 * Decoded operator of a payment: staff id, name and source SN.
 */
package com.selvero.xyxpos.core.data.payment

data class PaymentAuditStaffActor(
    val staffId: Long,
    val staffName: String,
    val sourceSn: String
)
