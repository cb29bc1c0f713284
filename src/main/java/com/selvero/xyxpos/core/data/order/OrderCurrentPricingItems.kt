/*
 * Pairs the stored goods and package lines with their repriced copies; changed compares both list
 * pairs by element equality.
 */
package com.selvero.xyxpos.core.data.order

internal data class OrderCurrentPricingItems(
    val originalItems: List<OrderGoodsItemEntity>,
    val originalPackages: List<OrderPackageItemEntity>,
    val items: List<OrderGoodsItemEntity>,
    val packages: List<OrderPackageItemEntity>
) {
    val changed: Boolean
        get() = items != originalItems || packages != originalPackages
}
