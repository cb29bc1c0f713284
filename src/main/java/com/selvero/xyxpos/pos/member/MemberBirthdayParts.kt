/*
 * Holds a member's birthday split into separate year, month and day integers.
 */
package com.selvero.xyxpos.pos.member

internal data class MemberBirthdayParts(
    val year: Int,
    val month: Int,
    val day: Int,
)
