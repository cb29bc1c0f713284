/*
 * Maps stored fee payment-type strings to a fixed set of five enum constants, where unknown input
 * resolves to null.
 */
package com.selvero.xyxpos.core.data.shop

enum class ShopAdditionalFeePaymentType(val value: String) {
    FIXED_AMOUNT("FIXED_AMOUNT"),
    CONSUMPTION_RATIO("CONSUMPTION_RATIO"),
    GUEST_POSITION("GUEST_POSITION"),
    DISH_QUANTITY("DISH_QUANTITY"),
    MANUAL_ENTRY("MANUAL_ENTRY");

    companion object {
        fun fromValue(value: String?): ShopAdditionalFeePaymentType? {
            // Trimming and uppercasing make " fixed_amount" match FIXED_AMOUNT; null input stays
            // null.
            val normalized = value?.trim()?.uppercase()
            return entries.firstOrNull { it.value == normalized }
        }
    }
}
