/*
 * Lists the order page modules. fromRouteValue matches a route string exactly against the entry
 * names, and null or unknown values fall back to START_ORDER.
 */
package com.selvero.xyxpos.pos.order

enum class OrderPageModule {
    START_ORDER,
    ORDER_DETAIL,
    ADD_DISH;

    companion object {
        fun fromRouteValue(value: String?): OrderPageModule {
            return entries.firstOrNull { it.name == value } ?: START_ORDER
        }
    }
}
