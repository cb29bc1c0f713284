/*
 * Lists the page types the customer display can switch between.
 */
package com.selvero.xyxpos.core.customerdisplay

/**
 * 顾客屏当前要展示的业务页面类型。
 */
enum class CustomerDisplayMode {
    IDLE,
    ORDER,
    SETTLEMENT,
    PAYMENT,
    MEMBER_SCAN_LOGIN,
    MEMBER_INFO,
    RESULT,
    AD
}
