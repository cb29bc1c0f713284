package com.selvero.xyxpos.core.customerdisplay

/**
 * 顾客屏内容模式（设置项）。
 */
enum class CustomerDisplayContentMode {
    /** Ads while idle, order and payment content while serving. */
    COMBINED_CONTENT,
    /** Ads only; order and payment content is never shown. */
    AD_ONLY,
    /** Order and payment content only; the idle screen shows no ads. */
    ORDER_ONLY
}
