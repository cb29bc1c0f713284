/*
 * Holds the product list's column count and image toggle, with default, minimum and maximum column
 * constants.
 */
package com.selvero.xyxpos.pos.productdisplay

data class ProductListDisplayPreference(
    val columns: Int = DEFAULT_COLUMNS,
    val showImage: Boolean = true,
) {
    companion object {
        const val DEFAULT_COLUMNS = 5
        const val MIN_COLUMNS = 1
        const val MAX_COLUMNS = 8
    }
}
