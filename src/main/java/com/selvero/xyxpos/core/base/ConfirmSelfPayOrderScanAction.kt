/*
 * Wraps the activity's confirmSelfPayOrderScan as a no-argument function object that calls it on
 * every invoke.
 */
package com.selvero.xyxpos.core.base

/** `activity::confirmSelfPayOrderScan` 的无参回调实现。 */
internal class ConfirmSelfPayOrderScanAction(
    private val activity: BasePosActivity
) : () -> Unit {
    override fun invoke() = activity.confirmSelfPayOrderScan()
}
