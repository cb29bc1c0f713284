/*
 * Turns the raw event string of a backend push, plus its action type, into one business event. It
 * normalizes the text and matches it against fixed alias sets in declaration order. If no alias
 * matches, it falls back to the action type for settle, delete and cancel actions, and otherwise
 * returns UNKNOWN.
 */
package com.selvero.xyxpos.ordersystem.realdata

import com.selvero.xyxpos.core.network.push.BackendPushActionType
import java.util.Locale

/**
 * Business event carried by a backend order push.
 *
 * The event type decides which projection mode is allowed (see [BackendOrderPushProjectionPolicy]).
 */
enum class BackendOrderPushEventType {
    INITIAL_ORDER,
    ADD_DISH,
    REFUND_DISH,
    VOID_ORDER,
    CANCEL_PAYMENT,
    SETTLEMENT,
    UNKNOWN;

    companion object {
        private val INITIAL_ORDER_ALIASES = setOf(
            "ORDERCREATE",
            "CREATEORDER",
            "PLACEORDER",
            "INITIALORDER",
        )
        private val ADD_DISH_ALIASES = setOf(
            "ADDDISH",
            "ORDERADDDISH",
            "ADDGOODS",
        )
        private val REFUND_DISH_ALIASES = setOf(
            "REFUNDDISH",
            "RETURNDISH",
            "CANCELDISH",
        )
        private val VOID_ORDER_ALIASES = setOf(
            "ORDERCANCEL",
            "CANCELORDER",
            "VOIDORDER",
            "REVOKEORDER",
            "ORDERREFUSE",
        )
        private val CANCEL_PAYMENT_ALIASES = setOf(
            "CANCELPAYMENT",
            "PAYMENTCANCEL",
            "CANCELPAY",
            "REVOKEPAYMENT",
        )
        private val SETTLEMENT_ALIASES = setOf(
            "SETTLE",
            "SETTLEMENT",
            "ORDERSETTLE",
            "ORDERSETTLEMENT",
            "AUTOSETTLE",
            "AUTOSETTLEMENT",
        )

        /**
         * Normalization trims the text, upper-cases it with the root locale and drops every
         * character that is not a letter or digit, so "order_create" and "Order-Create" both
         * become "ORDERCREATE". A null value becomes an empty string, which matches no alias and
         * leaves the action to decide.
         */
        fun fromValue(value: String?, action: BackendPushActionType): BackendOrderPushEventType {
            val normalizedValue = value
                ?.trim()
                ?.uppercase(Locale.ROOT)
                ?.filter(Char::isLetterOrDigit)
                .orEmpty()

            return when {
                normalizedValue in INITIAL_ORDER_ALIASES -> INITIAL_ORDER
                normalizedValue in ADD_DISH_ALIASES -> ADD_DISH
                normalizedValue in REFUND_DISH_ALIASES -> REFUND_DISH
                normalizedValue in VOID_ORDER_ALIASES -> VOID_ORDER
                normalizedValue in CANCEL_PAYMENT_ALIASES -> CANCEL_PAYMENT
                // An explicit alias always wins over the action: a value of "ADD_DISH" with a
                // DELETE action still yields ADD_DISH. The SETTLE action only counts once no
                // earlier alias set has matched.
                normalizedValue in SETTLEMENT_ALIASES || action == BackendPushActionType.SETTLE -> SETTLEMENT
                // Delete and cancel actions without a recognised value are treated as voiding the
                // whole order.
                action == BackendPushActionType.DELETE || action == BackendPushActionType.CANCEL -> VOID_ORDER
                else -> UNKNOWN
            }
        }
    }
}
