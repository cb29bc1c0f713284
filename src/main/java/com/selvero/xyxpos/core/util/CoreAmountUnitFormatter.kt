/*
 * Joins the trimmed amount and unit with one space and drops any part that is blank or null.
 */
package com.selvero.xyxpos.core.util

object CoreAmountUnitFormatter {
    fun format(amountText: String, unitText: String?): String {
        return listOf(amountText.trim(), unitText.orEmpty().trim())
            .filter { it.isNotBlank() }
            .joinToString(" ")
    }
}
