/*
 * Cleans and parses money text typed by users. Both entry points trim the input and pass it
 * through normalizeMoneyCharacters first. filter then keeps an editable digit string, while parse
 * turns the text into a BigDecimal rounded by CoreMoneyFormatter.
 */
package com.selvero.xyxpos.core.util

import com.selvero.xyxpos.core.data.shop.ShopCurrencyCalculation
import java.math.BigDecimal

object CoreMoneyInput {
    private const val DEFAULT_MAX_INTEGER_DIGITS = Int.MAX_VALUE

    fun filter(
        input: String,
        decimalPlaces: Int = CoreMoneyFormatter.decimalPlaces(),
        maxIntegerDigits: Int = DEFAULT_MAX_INTEGER_DIGITS,
    ): String {
        val normalizedDecimalPlaces = CoreMoneyFormatter.normalizeDecimalPlaces(decimalPlaces)
        val normalized = normalizeMoneyCharacters(input.trim())
        if (normalized.isEmpty()) return ""

        // Only the first '.' splits the parts; later ones are dropped as non-digits, e.g. "1.2.3"
        // at 2 places gives "1.23".
        val separatorIndex = normalized.indexOf('.')
        val integerPart = if (separatorIndex >= 0) {
            normalized.substring(0, separatorIndex)
        } else {
            normalized
        }.filter { it.isAsciiDigit() }
            .take(maxIntegerDigits.coerceAtLeast(1))
        val normalizedIntegerPart = when {
            // A leading separator gets a zero, e.g. ",5" becomes "0.5".
            separatorIndex >= 0 && integerPart.isBlank() -> "0"
            else -> integerPart
        }
        if (normalizedDecimalPlaces == 0 || separatorIndex < 0) return normalizedIntegerPart

        val fractionPart = normalized
            .substring(separatorIndex + 1)
            .filter { it.isAsciiDigit() }
            .take(normalizedDecimalPlaces)
        // A bare trailing separator survives, e.g. "12," gives "12.".
        return "$normalizedIntegerPart.$fractionPart"
    }

    fun parse(
        input: String,
        decimalPlaces: Int = CoreMoneyFormatter.decimalPlaces(),
        calculation: ShopCurrencyCalculation = CoreMoneyFormatter.currencyCalculation(),
    ): BigDecimal? {
        val normalized = normalizeMoneyCharacters(input.trim())
        // Nothing is stripped here, so any letter yields null, and a comma reads as a decimal
        // point: "1,234" is 1.234.
        val value = normalized.toBigDecimalOrNull() ?: return null
        return CoreMoneyFormatter.round(value, decimalPlaces, calculation)
    }

    private fun normalizeMoneyCharacters(input: String): String {
        val result = StringBuilder(input.length)
        input.forEach { char ->
            when (char) {
                ',', '\u066B', '．', '。' -> result.append('.')
                else -> {
                    val numericValue = Character.digit(char, 10)
                    if (numericValue in 0..9) {
                        result.append('0' + numericValue)
                    } else {
                        result.append(char)
                    }
                }
            }
        }
        return result.toString()
    }

    private fun Char.isAsciiDigit(): Boolean = this in '0'..'9'
}
