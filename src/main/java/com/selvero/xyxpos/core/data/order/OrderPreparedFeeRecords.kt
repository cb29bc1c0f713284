/*
 * Pairs prepared tax records with additional-fee records in one value.
 */
package com.selvero.xyxpos.core.data.order

data class OrderPreparedFeeRecords(
    val taxes: List<OrderTaxRecordEntity>,
    val additional: List<OrderAdditionalRecordEntity>,
)
