/*
 * Label size in millimetres, valid only when width and height exceed zero.
 */
package com.selvero.xyxpos.core.print.model

data class LabelSizeSpec(
    val widthMm: Int,
    val heightMm: Int,
    val gapMm: Float = 0f
) {
    val isValid: Boolean
        get() = widthMm > 0 && heightMm > 0
}
