package com.selvero.xyxpos.core.util

/**
 * Marks a String that holds the source an order request came from, such as "cashier".
 */
@Retention(AnnotationRetention.SOURCE)
@Target(AnnotationTarget.VALUE_PARAMETER)
annotation class OrderRequestSource
