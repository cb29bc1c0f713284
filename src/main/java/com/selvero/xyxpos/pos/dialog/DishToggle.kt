/*
 * Click action that passes its key to the handler; a null key does nothing.
 */
package com.selvero.xyxpos.pos.dialog

internal class DishToggle(
    private val itemKey: String?,
    private val onToggleItem: (String) -> Unit
) : () -> Unit {
    override fun invoke() {
        itemKey?.let(onToggleItem)
    }
}
