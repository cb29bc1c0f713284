/*
 * Exception for a blocked add-dish request, carrying a fixed error code.
 */
package com.selvero.xyxpos.core.data.order

internal class OrderAddDishBlockedException :
    IllegalStateException() {
    companion object {
        const val ERROR_CODE = "ORDER_ADD_DISH_BLOCKED"
    }
}
