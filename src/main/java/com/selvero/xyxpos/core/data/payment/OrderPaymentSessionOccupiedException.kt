/*
 * Thrown by requireGrantedOrThrow when acquisition was denied with OCCUPIED.
 */
package com.selvero.xyxpos.core.data.payment

class OrderPaymentSessionOccupiedException : IllegalStateException()
