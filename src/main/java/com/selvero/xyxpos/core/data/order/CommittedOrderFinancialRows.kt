/*
 * Returns a copy of an order sync bundle whose listed item, package, tax and additional decimal
 * fields are normalized to one stored form; other fields are kept.
 */
package com.selvero.xyxpos.core.data.order

import java.math.BigDecimal

/**
 * stripTrailingZeros can leave a negative scale (100 becomes 1E+2), so scale resets to 0: 1.500
 * gives 1.5, 100.00 gives 100, null stays null.
 */
private fun BigDecimal?.storedDecimal(): BigDecimal? =
    this?.stripTrailingZeros()?.let { if (it.scale() < 0) it.setScale(0) else it }

fun OrderSyncBundle.withStoredFinancialChildren() = copy(
    items = items.map { row ->
        row.copy(
            price = row.price.storedDecimal(),
            discountPrice = row.discountPrice.storedDecimal(),
            vipPrice = row.vipPrice.storedDecimal(),
            quantity = row.quantity.storedDecimal(),
            mealedCount = row.mealedCount.storedDecimal(),
            refundCount = row.refundCount.storedDecimal(),
            practiceAmount = row.practiceAmount.storedDecimal(),
            ingredientAmount = row.ingredientAmount.storedDecimal()
        )
    },
    packageItems = packageItems.map { row -> row.copy(price = row.price.storedDecimal()) },
    taxRecords = taxRecords.map { row -> row.copy(taxAmount = row.taxAmount.storedDecimal()) },
    additionalRecords = additionalRecords.map { row ->
        row.copy(additionalAmount = row.additionalAmount.storedDecimal())
    }
)
