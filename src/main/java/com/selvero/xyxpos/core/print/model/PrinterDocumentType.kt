/*
 * Enumerates document kinds for finer filtering, covering customer, kitchen, KDS, label and queue
 * documents, plus UNKNOWN.
 */
package com.selvero.xyxpos.core.print.model

/** 单据类型细筛枚举。 */
enum class PrinterDocumentType {
    CUSTOMER,
    BILL,
    REFUND,
    CANCEL,
    PRE_CHECK,
    HANDOVER,
    KITCHEN,
    KITCHEN_CANCEL,
    KITCHEN_DINNER_CANCEL,
    TABLE_TRANSFER,
    MERGE_ORDERS,
    MEMBER_ACTION,
    KDS_SINGLE_GOODS,
    KDS_GOODS_LIST,
    LABEL_GOODS,
    UNKNOWN,
    DINING_QUEUE,
}
