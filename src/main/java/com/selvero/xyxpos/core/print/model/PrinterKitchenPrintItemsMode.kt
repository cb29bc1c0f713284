/*
 * Chooses whether kitchen printing outputs every item or only bound items.
 */
package com.selvero.xyxpos.core.print.model

/**
 * 厨打场景下商品打印内容。
 *
 * - [ALL]：打印全部商品
 * - [SELECTED]：仅打印绑定范围内的商品
 */
enum class PrinterKitchenPrintItemsMode {
    ALL,
    SELECTED,
}
