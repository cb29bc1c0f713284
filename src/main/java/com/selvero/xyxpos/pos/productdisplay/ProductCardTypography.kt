/*
 * Maps a product grid's column count to fixed card font sizes, with fewer columns getting larger
 * text.
 */
package com.selvero.xyxpos.pos.productdisplay

data class ProductCardTypography(
    val titleSp: Float,
    val minimumTitleSp: Float,
    val priceSp: Float,
    val originalPriceSp: Float,
    val metadataSp: Float,
    val compactPriceLayout: Boolean
) {
    companion object {
        /**
         * Counts are clamped first, so 2 uses the 3-column sizes and 12 uses the 8-column sizes.
         */
        fun resolve(columnCount: Int): ProductCardTypography = when (columnCount.coerceIn(3, 8)) {
            3 -> ProductCardTypography(28f, 16f, 24f, 18f, 18f, compactPriceLayout = false)
            4 -> ProductCardTypography(24f, 15f, 21f, 16f, 17f, compactPriceLayout = false)
            5 -> ProductCardTypography(20f, 13f, 18f, 14f, 16f, compactPriceLayout = false)
            6 -> ProductCardTypography(18f, 12f, 17f, 14f, 15f, compactPriceLayout = false)
            // From 7 columns up, compactPriceLayout stacks the two prices one per row.
            7 -> ProductCardTypography(17f, 12f, 16f, 13f, 14f, compactPriceLayout = true)
            else -> ProductCardTypography(16f, 12f, 15f, 12f, 13f, compactPriceLayout = true)
        }
    }
}
