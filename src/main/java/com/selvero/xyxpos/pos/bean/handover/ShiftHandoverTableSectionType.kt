/*
 * Tags each handover table section with one of seven kinds, covering collection, refund, payment
 * total and dish sales tables.
 */
package com.selvero.xyxpos.pos.bean.handover

enum class ShiftHandoverTableSectionType {
    CASHIER_COLLECTION_SUMMARY,
    CASHIER_COLLECTION_REFUND_DETAILS,
    NON_CASHIER_COLLECTION_SUMMARY,
    DAILY_PAYMENT_TOTAL,
    DAILY_COLLECTION_SUMMARY,
    DAILY_COLLECTION_REFUND_DETAILS,
    DAILY_DISH_SALES
}
