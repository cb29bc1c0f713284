/*
 * Maps each dining mode to the string sent as its API value.
 */
package com.selvero.xyxpos.core.data.order

enum class DiningType(val apiValue: String) {
    DINE_IN("DINE_IN"),
    TAKE_OUT("TAKE_OUT")
}
