/*
 * One label to print, holding a goods id, ordered text lines and copy count.
 */
package com.selvero.xyxpos.pos.order

internal data class OrderGoodsLabelPrintJob(
    val goodsId: Long,
    val lines: List<String>,
    val copies: Int
)
