/*
 * Carries no message or cause, so callers can tell it apart only by its type.
 */
package com.selvero.xyxpos.core.data.payment

class OrderPaymentSessionUnavailableException : IllegalStateException()
