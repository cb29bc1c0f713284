/*
 * Checks whether a desk's trimmed name contains the trimmed keyword, ignoring case; a blank
 * keyword matches every desk.
 */
package com.selvero.xyxpos.pos.table

import com.selvero.xyxpos.core.data.desk.DeskInfoEntity

fun DeskInfoEntity.matchesDeskNumberKeyword(keyword: String): Boolean {
    val trimmedKeyword = keyword.trim()
    if (trimmedKeyword.isBlank()) {
        return true
    }
    val deskNumber = name?.trim().orEmpty()
    return deskNumber.contains(trimmedKeyword, ignoreCase = true)
}
