/*
 * Names the four boundary types; the DAO checks boundaries against these same strings.
 */
package com.selvero.xyxpos.core.data.order

enum class OrderProcessUploadBoundaryType {
    SETTLE,
    CANCEL_ORDER,
    RETURN_ORDER,
    DESK_CLOSED,
}
