/*
 * Maps a product grid's column count to fixed card padding values in dp, shrinking the spacing as
 * more columns share the width. Callers get an instance through resolve, which clamps the count
 * before choosing a tier.
 */
package com.selvero.xyxpos.pos.productdisplay

data class ProductCardContentSpacing(
    val imageOuterHorizontalDp: Float,
    val imageTextHorizontalDp: Float,
    val textOnlyHorizontalDp: Float,
    val verticalDp: Float
) {
    companion object {
        fun resolve(columnCount: Int): ProductCardContentSpacing {
            // Clamping sends counts of 2 or fewer to the 3–4 tier and counts of 9 or more to the
            // else tier; for example, 10 becomes 8 and falls to else.
            return when (columnCount.coerceIn(3, 8)) {
                // Tiers 3–4 and 5 differ only in text-only horizontal padding, which is 18 versus
                // 14.
                3, 4 -> ProductCardContentSpacing(
                    imageOuterHorizontalDp = 8f,
                    imageTextHorizontalDp = 8f,
                    textOnlyHorizontalDp = 18f,
                    verticalDp = 12f
                )
                5 -> ProductCardContentSpacing(
                    imageOuterHorizontalDp = 8f,
                    imageTextHorizontalDp = 8f,
                    textOnlyHorizontalDp = 14f,
                    verticalDp = 12f
                )
                6 -> ProductCardContentSpacing(
                    imageOuterHorizontalDp = 7f,
                    imageTextHorizontalDp = 6f,
                    textOnlyHorizontalDp = 12f,
                    verticalDp = 10f
                )
                7 -> ProductCardContentSpacing(
                    imageOuterHorizontalDp = 6f,
                    imageTextHorizontalDp = 4f,
                    textOnlyHorizontalDp = 10f,
                    verticalDp = 10f
                )
                else -> ProductCardContentSpacing(
                    imageOuterHorizontalDp = 4f,
                    imageTextHorizontalDp = 2f,
                    textOnlyHorizontalDp = 8f,
                    verticalDp = 8f
                )
            }
        }
    }
}
