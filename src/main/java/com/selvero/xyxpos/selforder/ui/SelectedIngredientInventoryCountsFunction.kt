/*
 * Exposes the activity's current ingredient inventory counts as a no-argument function value.
 */
package com.selvero.xyxpos.selforder.ui

private class SelectedIngredientInventoryCountsFunction(
    private val activity: SelfOrderActivity,
) : () -> Map<Long, Int> {
    override fun invoke() = activity.selectedIngredientInventoryCounts()
}
