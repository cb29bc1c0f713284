/*
 * Rounds, converts and formats money amounts using a currency configuration taken from the current
 * shop info. publishCurrencyConfiguration reads ShopInfoManager, turns the entity into a
 * CurrencyConfiguration and stores it in Compose state. The accessors and every defaulted scale,
 * calculation and format argument read the last published value, and until the first publish they
 * see two decimals, ROUND, "$" and PLAIN. format and formatCompact go through formatInternal,
 * which rounds and puts the sign before the symbol. It then passes the absolute value to
 * formatDisplayNumber, which builds a plain string and hands it to formatMoneyDisplayNumber.
 */
package com.selvero.xyxpos.core.util

import androidx.compose.runtime.mutableStateOf
import com.selvero.xyxpos.core.data.shop.ShopCurrencyCalculation
import com.selvero.xyxpos.core.data.shop.ShopCurrencyFormat
import com.selvero.xyxpos.core.data.shop.ShopCurrencyType
import com.selvero.xyxpos.core.data.shop.ShopInfoEntity
import com.selvero.xyxpos.core.data.shop.ShopInfoManager
import java.math.BigDecimal
import java.util.Currency
import java.util.Locale

object CoreMoneyFormatter {
    private const val MIN_DECIMAL_PLACES = 0
    private const val MAX_DECIMAL_PLACES = 3
    private const val DEFAULT_DECIMAL_PLACES = 2
    private const val DEFAULT_SYMBOL = "$"

    /**
     * Holding the configuration in mutableStateOf lets composables that read it during composition
     * recompose when a new configuration is published.
     */
    private val currencyConfigurationState = mutableStateOf(
        CurrencyConfiguration(
            decimalPlaces = DEFAULT_DECIMAL_PLACES,
            calculation = ShopCurrencyCalculation.ROUND,
            symbol = DEFAULT_SYMBOL
        )
    )

    /**
     * toSymbolByCode checks this table before any locale-dependent lookup, so these codes get the
     * same symbol on every device; CNY and JPY share the yen sign.
     */
    private val CODE_SYMBOLS = mapOf(
        "AED" to "د.إ",
        "CNY" to "¥",
        "EUR" to "€",
        "GBP" to "£",
        "HKD" to "HK$",
        "IDR" to "Rp",
        "JPY" to "¥",
        "KRW" to "₩",
        "MYR" to "RM",
        "PHP" to "₱",
        "RUB" to "₽",
        "SAR" to "ر.س",
        "SGD" to "S$",
        "THB" to "฿",
        "TWD" to "NT$",
        "USD" to DEFAULT_SYMBOL,
        "VND" to "₫"
    )

    fun publishCurrencyConfiguration() {
        val configuration = ShopInfoManager.peekShopInfo().toCurrencyConfiguration()
        // Data class equality means republishing identical shop info writes nothing and so does
        // not notify state readers.
        if (currencyConfigurationState.value != configuration) {
            currencyConfigurationState.value = configuration
        }
    }

    fun decimalPlaces(): Int = currencyConfigurationState.value.decimalPlaces

    fun currencyCalculation(): ShopCurrencyCalculation = currencyConfigurationState.value.calculation

    /**
     * The scale is clamped before use, so a scale of 5 rounds to three decimals and a negative
     * scale rounds to whole units.
     */
    fun round(
        amount: BigDecimal,
        scale: Int = decimalPlaces(),
        calculation: ShopCurrencyCalculation = currencyCalculation()
    ): BigDecimal = amount.setScale(normalizeDecimalPlaces(scale), calculation.roundingMode)

    fun subtractRounded(
        amount: BigDecimal,
        deduction: BigDecimal,
        scale: Int = decimalPlaces(),
        calculation: ShopCurrencyCalculation = currencyCalculation()
    ): BigDecimal {
        // Both operands are rounded before subtracting, so the result matches the difference of
        // the shown amounts; with a half-up mode, 10.005 minus 0.004 at scale 2 gives 10.01 - 0.00
        // = 10.01.
        val normalizedScale = normalizeDecimalPlaces(scale)
        return amount.setScale(normalizedScale, calculation.roundingMode)
            .subtract(deduction.setScale(normalizedScale, calculation.roundingMode))
    }

    /**
     * For 12.345 at scale 2 the point moves to give 1234.5, which is rounded to a whole number by
     * the configured mode; longValueExact throws ArithmeticException if the result falls outside
     * the Long range.
     */
    fun toMinorUnit(
        amount: BigDecimal,
        scale: Int = decimalPlaces(),
        calculation: ShopCurrencyCalculation = currencyCalculation()
    ): Long = amount
        .movePointRight(normalizeDecimalPlaces(scale))
        .setScale(0, calculation.roundingMode)
        .longValueExact()

    fun fromMinorUnit(
        amount: Long,
        scale: Int = decimalPlaces(),
        calculation: ShopCurrencyCalculation = currencyCalculation()
    ): BigDecimal {
        // 1234 at scale 2 becomes 12.34, and 5 at scale 0 stays 5.
        val normalizedScale = normalizeDecimalPlaces(scale)
        return BigDecimal.valueOf(amount)
            .movePointLeft(normalizedScale)
            .setScale(normalizedScale, calculation.roundingMode)
    }

    fun formatNumber(
        amount: BigDecimal,
        trimTrailingZeros: Boolean = false,
        scale: Int = decimalPlaces(),
        calculation: ShopCurrencyCalculation = currencyCalculation()
    ): String {
        // toPlainString avoids exponent notation, so with trimming 100.00 prints "100" rather than
        // "1E+2", and 12.50 prints "12.5".
        val rounded = amount.setScale(normalizeDecimalPlaces(scale), calculation.roundingMode)
        return (if (trimTrailingZeros) rounded.stripTrailingZeros() else rounded).toPlainString()
    }

    /**
     * Unlike formatNumber, trimming is on by default here; the plain number string is combined
     * with the currently published format.
     */
    fun formatDisplayNumber(
        amount: BigDecimal,
        scale: Int = decimalPlaces(),
        calculation: ShopCurrencyCalculation = currencyCalculation(),
        trimTrailingZeros: Boolean = true
    ): String = formatMoneyDisplayNumber(
        formatNumber(
            amount = amount,
            trimTrailingZeros = trimTrailingZeros,
            scale = scale,
            calculation = calculation
        ),
        currencyFormat()
    )

    fun currencyFormat(): ShopCurrencyFormat = currencyConfigurationState.value.format

    fun currencySymbol(): String = currencyConfigurationState.value.symbol

    fun format(
        amount: BigDecimal,
        withSpace: Boolean = false,
        scale: Int = decimalPlaces(),
        calculation: ShopCurrencyCalculation = currencyCalculation()
    ): String = formatInternal(
        amount = amount,
        withSpace = withSpace,
        trimTrailingZeros = true,
        scale = scale,
        calculation = calculation
    )

    fun formatCompact(amount: BigDecimal, withSpace: Boolean = false): String {
        return formatInternal(amount, withSpace, true)
    }

    private fun formatInternal(
        amount: BigDecimal,
        withSpace: Boolean,
        trimTrailingZeros: Boolean,
        scale: Int = decimalPlaces(),
        calculation: ShopCurrencyCalculation = currencyCalculation()
    ): String {
        val rounded = round(amount, scale, calculation)
        // The sign is taken after rounding, so an amount that rounds to 0.00 prints with no minus
        // sign.
        val prefix = if (rounded.signum() < 0) "-" else ""
        val spacing = if (withSpace) " " else ""
        // The sign goes before the symbol and the digits are built from the absolute value, giving
        // the shape "-$ " followed by the display number when withSpace is true.
        return "$prefix${currencySymbol()}$spacing${
            formatDisplayNumber(
                amount = rounded.abs(),
                scale = scale,
                calculation = calculation,
                trimTrailingZeros = trimTrailingZeros
            )
        }"
    }

    /**
     * A null value falls back to 2, and out-of-range values are clamped: -1 becomes 0, 5 becomes
     * 3.
     */
    internal fun normalizeDecimalPlaces(configured: Int?): Int {
        return (configured ?: DEFAULT_DECIMAL_PLACES).coerceIn(
            MIN_DECIMAL_PLACES,
            MAX_DECIMAL_PLACES
        )
    }

    /**
     * Shop info that is absent yields the same defaults as the initial state, and a blank resolved
     * symbol is replaced by "$".
     */
    private fun ShopInfoEntity?.toCurrencyConfiguration(): CurrencyConfiguration {
        if (this == null) {
            return CurrencyConfiguration(
                decimalPlaces = DEFAULT_DECIMAL_PLACES,
                calculation = ShopCurrencyCalculation.ROUND,
                symbol = DEFAULT_SYMBOL
            )
        }
        return CurrencyConfiguration(
            decimalPlaces = normalizeDecimalPlaces(this.currencyPoint),
            calculation = ShopCurrencyCalculation.resolve(this.currencyCalculation),
            symbol = resolveSymbol(this.currencyType).ifBlank { DEFAULT_SYMBOL },
            format = ShopCurrencyFormat.resolve(this.currencyFormat)
        )
    }

    private fun resolveSymbol(type: ShopCurrencyType?): String {
        if (type == null) return DEFAULT_SYMBOL
        // A short literal in originCurrency, such as "RM", wins over every code or name lookup.
        explicitCurrencySymbol(type.originCurrency)?.let { return it }
        // The first field that gives a code wins, checked in the order standardCurrency,
        // originCurrency, name, chineseName.
        val code = toCurrencyCode(type.standardCurrency)
            ?: toCurrencyCode(type.originCurrency)
            ?: toCurrencyCode(type.name)
            ?: toCurrencyCode(type.chineseName)
        if (!code.isNullOrBlank()) {
            return toSymbolByCode(code)
        }
        // Reached only when no field gives a code; the first name that matches a keyword supplies
        // the symbol, so a name of "US Dollar" yields "$".
        return sequenceOf(type.name, type.chineseName)
            .mapNotNull(::toSymbolByName)
            .firstOrNull()
            .orEmpty()
            .ifBlank { DEFAULT_SYMBOL }
    }

    // A short value that is not a three-letter code is taken as a literal symbol.
    private fun explicitCurrencySymbol(value: String?): String? {
        val symbol = value.orEmpty().trim()
        if (symbol.isBlank()) return null
        val normalized = symbol.uppercase(Locale.ROOT)
        // "RM" is returned as typed, while "usd" matches the three-letter pattern after
        // uppercasing and yields null, which leaves it to toCurrencyCode.
        return symbol.takeIf { !normalized.matches(Regex("[A-Z]{3}")) && it.length <= 4 }
    }

    private fun toCurrencyCode(value: String?): String? {
        val normalized = value.orEmpty().trim().uppercase(Locale.ROOT)
        if (normalized.isBlank()) return null
        return when {
            // RMB is mapped to CNY; any other three letters pass through unchecked, and
            // toSymbolByCode copes with codes it cannot resolve.
            normalized == "RMB" -> "CNY"
            normalized.matches(Regex("[A-Z]{3}")) -> normalized
            else -> null
        }
    }

    private fun toSymbolByCode(code: String): String {
        CODE_SYMBOLS[code]?.let { return it }
        // Currency.getInstance throws for unknown codes, and runCatching turns that into null; a
        // symbol equal to the code is dropped, so "XYZ" falls through and the code itself is
        // returned. Codes outside the table can give different symbols under different default
        // locales.
        val systemSymbol = runCatching {
            Currency.getInstance(code)
                .getSymbol(Locale.getDefault())
                .takeUnless { it.equals(code, ignoreCase = true) }
        }.getOrNull()
        if (!systemSymbol.isNullOrBlank()) return systemSymbol
        return code
    }

    private fun toSymbolByName(value: String?): String? {
        val normalized = value.orEmpty().trim().lowercase(Locale.ROOT)
        // Input is lowercased first, so "Euro" matches; the branches are checked top to bottom and
        // the first match wins.
        return when {
            normalized.isBlank() -> null
            "rupiah" in normalized || "印尼" in normalized -> "Rp"
            "renminbi" in normalized || "yuan" in normalized || "人民币" in normalized -> "¥"
            "dollar" in normalized || "美元" in normalized -> DEFAULT_SYMBOL
            "euro" in normalized || "欧元" in normalized -> "€"
            "baht" in normalized || "泰铢" in normalized -> "฿"
            "dong" in normalized || "越南盾" in normalized -> "₫"
            "ruble" in normalized || "卢布" in normalized -> "₽"
            else -> null
        }
    }

    /**
     * format defaults to PLAIN, which is what both the initial state and the configuration for
     * absent shop info use.
     */
    private data class CurrencyConfiguration(
        val decimalPlaces: Int,
        val calculation: ShopCurrencyCalculation,
        val symbol: String,
        val format: ShopCurrencyFormat = ShopCurrencyFormat.PLAIN
    )
}
