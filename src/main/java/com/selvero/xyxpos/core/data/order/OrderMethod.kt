/*
 * Lists the two ways an order is placed, each with its API value.
 */
package com.selvero.xyxpos.core.data.order

/**
 * 下单方式及其接口取值。
 */
enum class OrderMethod(val apiValue: String) {
    DINE_IN("DINE_IN"),
    NO_TABLE_IN("NO_TABLE_IN")
}
