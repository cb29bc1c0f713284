/*
 * Pairs fee rows with a flag marking whether the list is complete.
 */
package com.selvero.xyxpos.core.data.order

private data class FeeRows<T>(val rows: List<T>, val complete: Boolean)
