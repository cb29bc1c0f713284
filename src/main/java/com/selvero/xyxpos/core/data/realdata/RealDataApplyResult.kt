/*
 * Holds an apply outcome; hasPublishedChanges counts rawChanged only when the failures list is
 * empty.
 */
package com.selvero.xyxpos.core.data.realdata

data class RealDataApplyResult(
    val rowCount: Int,
    val changed: Boolean,
    val failures: List<Exception> = emptyList()
) {
    fun hasPublishedChanges(rawChanged: Boolean): Boolean {
        return changed || (failures.isEmpty() && rawChanged)
    }
}
