/*
 * Holds a remark split into chosen preset options and custom text.
 */
package com.selvero.xyxpos.pos.dialog

internal data class DishRemarkSelection(
    val selectedOptions: Set<String>,
    val customRemark: String
)
