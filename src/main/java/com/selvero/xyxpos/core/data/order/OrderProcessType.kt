/*
 * Enumerates the kinds of order process event. Each constant carries a remoteValue string, and for
 * every constant listed that string spells the constant's own name exactly.
 */
package com.selvero.xyxpos.core.data.order

enum class OrderProcessType(val remoteValue: String) {
    OPEN_TABLE("OPEN_TABLE"),
    PLACE_ORDER("PLACE_ORDER"),
    ADD_FOOD("ADD_FOOD"),
    SETTLE("SETTLE"),
    REFUND("REFUND"),
    RETURN_FOOD("RETURN_FOOD"),
    GIFT_FOOD("GIFT_FOOD"),
    GOODS_MANUAL_DISCOUNT("GOODS_MANUAL_DISCOUNT"),
    GOODS_MANUAL_REDUCTION("GOODS_MANUAL_REDUCTION"),
    CANCEL_ORDER("CANCEL_ORDER"),
    REOPEN_ACCOUNT("REOPEN_ACCOUNT"),
    FREE_ORDER("FREE_ORDER"),
    MANUAL_DISCOUNT("MANUAL_DISCOUNT"),
    MANUAL_REDUCTION("MANUAL_REDUCTION"),
    CANCEL_TABLE("CANCEL_TABLE"),
    MOVE_TABLE("MOVE_TABLE"),
    SPLIT_ORDER("SPLIT_ORDER"),
}
