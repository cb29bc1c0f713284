/*
 * Runs acknowledge first, then returns the result of removeIfCurrent unchanged.
 */
package com.selvero.xyxpos.core.data.desk

fun completeDeskStatusReport(
    acknowledge: () -> Unit,
    removeIfCurrent: () -> Boolean
): Boolean {
    acknowledge()
    return removeIfCurrent()
}
