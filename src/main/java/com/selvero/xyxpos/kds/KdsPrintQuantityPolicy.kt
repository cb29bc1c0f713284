/*
 * Chooses the quantity text printed for an item, given how many of its units are printed.
 */
package com.selvero.xyxpos.kds

object KdsPrintQuantityPolicy {
    fun resolve(
        displayQuantityText: String,
        availableQuantity: Int,
        printedQuantity: Int
    ): String {
        val safeMaxQuantity = availableQuantity.coerceAtLeast(1)
        // Clamps the printed count to 1..max, where max is at least 1; e.g. available 0 and
        // printed 5 gives 1.
        val safePrintedQuantity = printedQuantity.coerceIn(1, safeMaxQuantity)
        val normalizedDisplayText = displayQuantityText.trim()
        if (
            safePrintedQuantity == safeMaxQuantity &&
            normalizedDisplayText.isNotBlank()
        ) {
            return normalizedDisplayText
        }
        // A partial print keeps the display prefix: "x3" with 2 printed gives "x2", and unprefixed
        // text gives "2".
        return when {
            normalizedDisplayText.startsWith("x", ignoreCase = true) ->
                "x$safePrintedQuantity"
            normalizedDisplayText.startsWith("×") ->
                "×$safePrintedQuantity"
            else -> safePrintedQuantity.toString()
        }
    }
}
