/*
 * Enumerates order and payment outcomes: successes, failures and order completion.
 */
package com.selvero.xyxpos.core.customerdisplay

enum class CustomerDisplayResultType {
    ORDER_SUCCESS,
    ORDER_ADD_SUCCESS,
    ORDER_FAILURE,
    ORDER_COMPLETED,
    PAYMENT_SUCCESS,
    PAYMENT_FAILURE,
}
