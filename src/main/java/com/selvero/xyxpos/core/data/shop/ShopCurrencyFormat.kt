/*
 * Pairs each number format setting with its grouping and decimal separators; PLAIN has no
 * grouping.
 */
package com.selvero.xyxpos.core.data.shop

enum class ShopCurrencyFormat(
    val groupingSeparator: Char?,
    val decimalSeparator: Char,
) {
    PLAIN(groupingSeparator = null, decimalSeparator = '.'),
    COMMA_DOT(groupingSeparator = ',', decimalSeparator = '.'),
    DOT_COMMA(groupingSeparator = '.', decimalSeparator = ','),
    ;

    companion object {
        /**
         * Exact, case-sensitive name match; null or unmatched values give PLAIN.
         */
        fun resolve(value: String?): ShopCurrencyFormat =
            entries.firstOrNull { it.name == value } ?: PLAIN
    }
}
