/*
 * Classifies checkout by the sign of the balance: positive, zero or negative.
 */
package com.selvero.xyxpos.core.data.order

enum class CheckoutAmountStatus { PAYMENT_DUE, READY_TO_SETTLE, CHANGE_DUE }
