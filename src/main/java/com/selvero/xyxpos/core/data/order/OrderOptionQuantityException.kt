/*
 * Signals an invalid order option quantity as an argument error.
 */
package com.selvero.xyxpos.core.data.order

internal class OrderOptionQuantityException(message: String) : IllegalArgumentException(message)
