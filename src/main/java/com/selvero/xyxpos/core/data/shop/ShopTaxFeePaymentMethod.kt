/*
 * Maps free-form payment method text from tax and fee records onto two charge modes, by order
 * amount or by product tag, through fromValue.
 */
package com.selvero.xyxpos.core.data.shop

enum class ShopTaxFeePaymentMethod(
    val value: String,
) {
    BY_ORDER_AMOUNT("TOTAL"),
    BY_PRODUCT_TAG("LABEL");

    companion object {
        private val ORDER_AMOUNT_ALIASES = setOf(
            "TOTAL",
            "TOTAL_AMOUNT",
            "ORDER_TOTAL",
            "ORDER_AMOUNT",
            "CONSUMPTION_TOTAL",
            "BY_ORDER_AMOUNT",
        )
        private val PRODUCT_TAG_ALIASES = setOf(
            "LABEL",
            "LABELS",
            "PRODUCT_TAG",
            "GOODS_LABEL",
            "BY_PRODUCT_TAG",
        )

        fun fromValue(value: String?): ShopTaxFeePaymentMethod? {
            // Null becomes empty, and the text is normalized so that " total-amount " becomes
            // TOTAL_AMOUNT and matches an alias.
            val normalized = value.orEmpty()
                .trim()
                .uppercase()
                .replace('-', '_')
                .replace(' ', '_')
            // Blank or null input yields null rather than a default mode.
            if (normalized.isBlank()) return null
            return when {
                normalized in PRODUCT_TAG_ALIASES -> BY_PRODUCT_TAG
                normalized in ORDER_AMOUNT_ALIASES -> BY_ORDER_AMOUNT
                // The Chinese substring checks run only after the exact aliases fail, and the tag
                // check comes first, so text containing both kinds of phrase resolves to
                // BY_PRODUCT_TAG.
                normalized.contains("标签") -> BY_PRODUCT_TAG
                normalized.contains("消费总额") || normalized.contains("整单") || normalized.contains("订单金额") -> BY_ORDER_AMOUNT
                else -> entries.firstOrNull { it.value == normalized }
            }
        }
    }
}
