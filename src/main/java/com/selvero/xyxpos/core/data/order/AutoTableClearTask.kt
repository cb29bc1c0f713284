/*
 * One scheduled clear of a shop's desk, due at executeAtMillis, with its attempt count.
 */
package com.selvero.xyxpos.core.data.order

data class AutoTableClearTask(
    val shopId: Long,
    val deskId: Long,
    val deskRecordId: Long,
    val executeAtMillis: Long,
    /** 第几次执行，从 1 开始；失败重试时加一。 */
    val attempts: Int = 1
)
