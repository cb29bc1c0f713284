/*
 * Exposes the activity's selected counts for a given specification id as a function value.
 */
package com.selvero.xyxpos.selforder.ui

private class SelectedCountsBySpecificationFunction(
    private val activity: SelfOrderActivity,
) : (Long) -> Map<Long, Int> {
    override fun invoke(specificationId: Long) = activity.selectedCountsBySpecification(specificationId)
}
