package com.selvero.xyxpos.core.customerdisplay

/**
 * One dish row on the customer screen; all texts are ready to show. originalPriceText, when set,
 * is the price before discount and is shown struck through.
 */
data class CustomerDisplayLine(
    val name: String,
    val quantity: String = "",
    val priceText: String = "",
    val detailText: String = "",
    val originalPriceText: String? = null,
    val displayQuantity: Int = 1
)

/**
 * One label and amount row of a bill or of the payments received; highlight marks the row to
 * stress (for example a discount).
 */
data class CustomerDisplayAmountLine(
    val label: String,
    val amount: String,
    val highlight: Boolean = false
)
