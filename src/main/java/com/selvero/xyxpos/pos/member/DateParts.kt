/*
 * Holds a date split into separate year, month and day integers.
 */
package com.selvero.xyxpos.pos.member

internal data class DateParts(
    val year: Int,
    val month: Int,
    val day: Int,
)
