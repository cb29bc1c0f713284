/*
 * Lists the kinds of order reference the customer display can show.
 */
package com.selvero.xyxpos.core.customerdisplay

/**
 * 顾客屏订单号展示类型。
 */
enum class CustomerDisplayOrderReferenceType {
    TABLE,
    DINE_IN_ORDER,
    PICKUP
}
